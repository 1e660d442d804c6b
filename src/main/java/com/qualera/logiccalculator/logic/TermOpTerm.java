/*
 * Binary node: joins a left and a right subterm with a BinOp. Evaluating and rendering recurse
 * into both sides, and the operator's symbol or value sits between the two subarrays.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.util.Log;

public class TermOpTerm extends Term{

    private Term left, right;
    private BinOp op;

    public TermOpTerm(Term left, Term right, BinOp op){
        this.left=left;
        this.right=right;
        this.op=op;
        Log.i("Parse", "TermOpTerm");
    }

    @Override
    public boolean evaluate() {
        return op.evaluate(left, right);
    }

    @Override
    public String toFormula(Context c) {
        return left.toFormula(c)+op.toFormula(c)+right.toFormula(c);
    }

    /**
     * Layout is left tokens, operator symbol, right tokens. A left part of length 3 and a right
     * part of length 1 give a length-5 array with the operator at index 3.
     */
    @Override
    public String[] toTokenArray(Context c) {
        String[] left_array = left.toTokenArray(c);
        String[] right_array = right.toTokenArray(c);

        String[] toReturn = new String[left_array.length+right_array.length+1];
        toReturn[left_array.length]=op.toFormula(c);

        System.arraycopy(left_array, 0, toReturn, 0, left_array.length);
        System.arraycopy(right_array, 0, toReturn, left_array.length+1, right_array.length);

        return toReturn;
    }

    @Override
    public String toResult(Context c) {
        return left.toResult(c)+
                (op.evaluate(left, right) ? StringValues.val_true : StringValues.val_false) +
                right.toResult(c);
    }
    /**
     * Same layout as toTokenArray, but with this node's truth value in the operator slot, so
     * result index i lines up with token index i.
     */
    @Override
    public String[] toResultArray(Context c){
        String[] left_array = left.toResultArray(c);
        String[] right_array = right.toResultArray(c);

        String[] toReturn = new String[left_array.length+right_array.length+1];
        toReturn[left_array.length]= op.evaluate(left, right)?StringValues.val_true:StringValues.val_false;

        System.arraycopy(left_array, 0, toReturn, 0, left_array.length);
        System.arraycopy(right_array, 0, toReturn, left_array.length+1, right_array.length);

        return toReturn;
    }

    /**
     * The operator's index equals the left side's token count, which is the slot where
     * toResultArray stores this node's value.
     */
    public int getResultIndex(Context c){
        return left.toTokenArray(c).length;
    }
}
