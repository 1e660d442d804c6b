/*
 * Wraps a subterm in a bracket pair for display while passing evaluation straight through to it.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.util.Log;

public class BracketTerm extends Term{

    private Term term;

    public BracketTerm(Term term){
        this.term=term;
        Log.i("Parse", "BracketTerm");
    }

    @Override
    public boolean evaluate() {
        return term.evaluate();
    }

    @Override
    public String toFormula(Context c) {
        return StringValues.bracket_open+term.toFormula(c)+StringValues.bracket_close;
    }

    /**
     * Puts the open and close bracket around the inner tokens, so the array grows by two.
     */
    @Override
    public String[] toTokenArray(Context c) {
        String[] tokens=term.toTokenArray(c);
        String[] toReturn=new String[tokens.length+2];
        toReturn[0]=StringValues.bracket_open;
        toReturn[toReturn.length-1]=StringValues.bracket_close;
        System.arraycopy(tokens, 0, toReturn, 1, tokens.length);
        return toReturn;
    }

    @Override
    public String toResult(Context c) {
        return " "+term.toResult(c)+" ";
    }

    /**
     * Empty strings fill the two bracket slots, so this array lines up index for index with
     * toTokenArray.
     */
    @Override
    public String[] toResultArray(Context c) {
        String[] tokens=term.toResultArray(c);
        String[] toReturn=new String[tokens.length+2];
        toReturn[0]="";
        toReturn[toReturn.length-1]="";
        System.arraycopy(tokens, 0, toReturn, 1, tokens.length);
        return toReturn;
    }

    /**
     * Shifted by one for the opening bracket that comes before the inner tokens.
     */
    public int getResultIndex(Context c){
        return term.getResultIndex(c)+1;
    }
}
