/*
 * Holds two symbol sets for logic tokens: std_ values, which Formula and BinOp match during
 * parsing, and current values, which terms use when rendering. initMaps replaces the current
 * values from the default shared preferences and builds lookup maps in both directions. The
 * conversion methods then translate tokens between the two sets. All fields are static and
 * mutable, so callers see whatever the latest initMaps call set. The maps stay null until initMaps
 * runs.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualera.logiccalculator.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StringValues {

    /**
     * Current variable names; initMaps pairs them by index with std_variables and loads no
     * preference for them.
     */
    public static String[] variables={"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Current display symbols; they start equal to the std_ values and may be replaced in
     * initMaps.
     */
    public static String op_imp="→";
    public static String op_not="¬";
    public static String op_and="∧";
    public static String op_or="∨";
    public static String op_xor="⊕";
    public static String op_equ="⇔";
    public static String bracket_open="(";
    public static String bracket_close=")";

    public static String val_true="1";
    public static String val_false="0";

    /**
     * Standard tokens the parser compares against; this class never reassigns them.
     */
    public static String[] std_variables={"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public static String std_op_imp="→";
    public static String std_op_not="¬";
    public static String std_op_and="∧";
    public static String std_op_or="∨";
    public static String std_op_xor="⊕";
    public static String std_op_equ="⇔";
    public static String std_bracket_open="(";
    public static String std_bracket_close=")";

    public static String std_val_true="1";
    public static String std_val_false="0";

    /**
     * Built by initMaps: stdToCur maps standard to current symbols, curToStd the reverse.
     */
    public static HashMap<String, String> stdToCur;
    public static HashMap<String, String> curToStd;

    /**
     * Each preference is keyed by a string resource and defaults to the field's present value, so
     * a missing preference leaves that symbol unchanged. The maps are rebuilt from scratch on each
     * call. If two current symbols are the same string, the later put overwrites the earlier one
     * in curToStd.
     */
    public static void initMaps(Context c){

        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(c);

        StringValues.op_and = sp.getString(c.getString(R.string.and), StringValues.op_and);
        StringValues.op_or = sp.getString(c.getString(R.string.or), StringValues.op_or);
        StringValues.op_not = sp.getString(c.getString(R.string.not), StringValues.op_not);
        StringValues.op_imp = sp.getString(c.getString(R.string.imp), StringValues.op_imp);
        StringValues.op_xor = sp.getString(c.getString(R.string.xor), StringValues.op_xor);
        StringValues.op_equ = sp.getString(c.getString(R.string.equ), StringValues.op_equ);
        StringValues.val_true = sp.getString(c.getString(R.string.r_true), StringValues.val_true);
        StringValues.val_false = sp.getString(c.getString(R.string.r_false), StringValues.val_false);
        StringValues.bracket_close = sp.getString(c.getString(R.string.bracket_close), StringValues.bracket_close);
        StringValues.bracket_open = sp.getString(c.getString(R.string.bracket_open), StringValues.bracket_open);

        StringValues.curToStd=new HashMap<>();
        StringValues.stdToCur=new HashMap<>();
        // Relies on variables and std_variables having the same length; both hold 26 entries here.
        for(int i=0; i<variables.length; i++){
            StringValues.curToStd.put(StringValues.variables[i], StringValues.std_variables[i]);
            StringValues.stdToCur.put(StringValues.std_variables[i], StringValues.variables[i]);
        }

        StringValues.curToStd.put(StringValues.op_imp, StringValues.std_op_imp);
        StringValues.stdToCur.put(StringValues.std_op_imp, StringValues.op_imp);

        StringValues.curToStd.put(StringValues.op_not, StringValues.std_op_not);
        StringValues.stdToCur.put(StringValues.std_op_not, StringValues.op_not);

        StringValues.curToStd.put(StringValues.op_and, StringValues.std_op_and);
        StringValues.stdToCur.put(StringValues.std_op_and, StringValues.op_and);

        StringValues.curToStd.put(StringValues.op_or, StringValues.std_op_or);
        StringValues.stdToCur.put(StringValues.std_op_or, StringValues.op_or);

        StringValues.curToStd.put(StringValues.op_xor, StringValues.std_op_xor);
        StringValues.stdToCur.put(StringValues.std_op_xor, StringValues.op_xor);

        StringValues.curToStd.put(StringValues.op_equ, StringValues.std_op_equ);
        StringValues.stdToCur.put(StringValues.std_op_equ, StringValues.op_equ);

        StringValues.curToStd.put(StringValues.bracket_close, StringValues.std_bracket_close);
        StringValues.stdToCur.put(StringValues.std_bracket_close, StringValues.bracket_close);

        StringValues.curToStd.put(StringValues.bracket_open, StringValues.std_bracket_open);
        StringValues.stdToCur.put(StringValues.std_bracket_open, StringValues.bracket_open);

        StringValues.curToStd.put(StringValues.val_false, StringValues.std_val_false);
        StringValues.stdToCur.put(StringValues.std_val_false, StringValues.val_false);

        StringValues.curToStd.put(StringValues.val_true, StringValues.std_val_true);
        StringValues.stdToCur.put(StringValues.std_val_true, StringValues.val_true);
    }

    /**
     * A token missing from curToStd becomes null in the output, since HashMap.get returns null for
     * an absent key. initMaps must have run first, or the map is null.
     */
    public static ArrayList<String> currentToStandard(ArrayList<String> val){
        ArrayList<String> toReturn=new ArrayList<>();
        for(String s: val){
            toReturn.add(curToStd.get(s));
        }
        return toReturn;
    }

    public static String[] currentToStandard(String[] val){
        String[] toReturn=new String[val.length];
        for(int i=0; i<val.length; i++){
            toReturn[i]=curToStd.get(val[i]);
        }
        return toReturn;
    }

    public static String currentToStandard(String val){
        return curToStd.get(val);
    }

    /**
     * Reverse of currentToStandard, with the same null result for unknown tokens.
     */
    public static ArrayList<String> standardToCurrent(ArrayList<String> val){
        ArrayList<String> toReturn=new ArrayList<>();
        for(String s: val){
            toReturn.add(stdToCur.get(s));
        }
        return toReturn;
    }

    public static String[] standardToCurrent(String[] val){
        String[] toReturn=new String[val.length];
        for(int i=0; i<val.length; i++){
            toReturn[i]=stdToCur.get(val[i]);
        }
        return toReturn;
    }

    public static String standardToCurrent(String val){
        return stdToCur.get(val);
    }
}
