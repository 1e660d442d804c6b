/*
 * Unary operator node: applies a UnOp to one subterm and renders the operator symbol followed by
 * that subterm.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.util.Log;

public class OpTerm extends Term{

    private UnOp op;
    private Term term;

    public OpTerm(UnOp op, Term term){
        this.op=op;
        this.term=term;
        Log.i("Parse", "OpTerm");
    }

    @Override
    public boolean evaluate() {
        return op.evaluate(term);
    }

    @Override
    public String toFormula(Context c) {
        return op.toFormula(c)+term.toFormula(c);
    }

    /**
     * Puts the operator symbol in front, growing the inner array by one.
     */
    @Override
    public String[] toTokenArray(Context c) {
        String[] tokens=term.toTokenArray(c);
        String[] toReturn=new String[tokens.length+1];
        toReturn[0]=op.toFormula(c);
        System.arraycopy(tokens, 0, toReturn, 1, tokens.length);
        return toReturn;
    }

    @Override
    public String toResult(Context c) {
        if(op.evaluate(term)){
            return StringValues.val_true+term.toResult(c);
        }else{
            return StringValues.val_false+term.toResult(c);
        }
    }
    /**
     * Slot 0, under the operator symbol, holds this node's value, and the subterm's values follow
     * at the same offsets as its tokens.
     */
    @Override
    public String[] toResultArray(Context c){
        String[] tokens=term.toResultArray(c);
        String[] toReturn=new String[tokens.length+1];
        toReturn[0]= op.evaluate(term)?StringValues.val_true:StringValues.val_false;
        System.arraycopy(tokens, 0, toReturn, 1, tokens.length);
        return toReturn;
    }

    /**
     * A negation's value sits at index 0, the operator's slot in both arrays.
     */
    public int getResultIndex(Context c){
        return 0;
    }
}
