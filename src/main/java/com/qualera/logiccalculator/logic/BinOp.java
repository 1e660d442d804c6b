/*
 * Binary connective node used by TermOpTerm: it evaluates two subterms with one of five boolean
 * operators and prints its current display symbol. It also turns the parser's standard operator
 * tokens into operator values.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;

public class BinOp {

    public enum Operator{
        AND, OR, IMP, XOR, EQU
    }
    private Operator op;

    public BinOp(Operator op){
        this.op=op;
    }

    /**
     * Both operands are evaluated before the switch, so there is no short-circuit. IMP is false
     * only for true then false: left=true, right=false gives !true||false = false.
     */
    public boolean evaluate(Term a, Term b) {
        boolean left = a.evaluate();
        boolean right = b.evaluate();
        switch (op) {
            case AND:
                return left && right;
            case OR:
                return left || right;
            case IMP:
                return !left || right;
            case XOR:
                return left ^ right;
            case EQU:
                return left == right;
            default:
                return false;
        }
    }

    /**
     * Returns the current, preference-driven symbol, not the std_ token the parser matched.
     */
    public String toFormula(Context c){
        switch (op){
            case AND: return StringValues.op_and;
            case OR: return StringValues.op_or;
            case IMP: return StringValues.op_imp;
            case XOR: return StringValues.op_xor;
            case EQU: return StringValues.op_equ;
            default: return " ";
        }
    }

    /**
     * Compares against std_ tokens, and any token that matches none of the first four falls
     * through to EQU. Formula.parse calls this only on tokens that already passed isBinOp.
     */
    public static Operator opFromToken(String token, Context c){
        if(token.equals(StringValues.std_op_and))
            return Operator.AND;
        if(token.equals(StringValues.std_op_or))
            return Operator.OR;
        if(token.equals(StringValues.std_op_imp))
            return Operator.IMP;
        if(token.equals(StringValues.std_op_xor))
            return Operator.XOR;
        return Operator.EQU;
    }

    public static boolean isBinOp(String token, Context c){
        return (token.equals(StringValues.std_op_and) || token.equals(StringValues.std_op_or) || token.equals(StringValues.std_op_imp)
                || token.equals(StringValues.std_op_xor) || token.equals(StringValues.std_op_equ));
    }
}
