/*
 * Applies one of four unary operators to a Term's boolean value and gives the operator's formula
 * symbol; isUnOp recognizes only the standard NOT token.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;

public class UnOp
{
	
	private Operator op;
	
	public UnOp(Operator op)
	{
		this.op = op;
	}
	
	
	public enum Operator
	{
		NOT,
		IDENTITY,
		TRUE,
		FALSE
	}

	public boolean evaluate(Term term)
	{
		// The term is evaluated before the switch, so its evaluation runs even for TRUE and FALSE,
		// which ignore it.
		boolean val = term.evaluate();
		
		switch(op)
		{
			case FALSE:
				return false;
			case TRUE:
				return true;
			case NOT:
				return !val;
			case IDENTITY:
				return val;
			
		}
		// All four constants return inside the switch; this return satisfies the compiler.
		return false;
	}

	public String toFormula(Context context)
	{
		switch(op)
		{
			case FALSE:
				return StringValues.val_false;
			case TRUE:
				return StringValues.val_true;
			case NOT:
				return StringValues.op_not;
			case IDENTITY:
				// IDENTITY adds no prefix, so its operand appears unchanged in the formula.
				return "";
			
		}
		return "";
	}
	
	public static Operator opFromChar(String token, Context context)
	{
		return Operator.NOT;
	}
	
	public static boolean isUnOp(String token, Context context)
	{
		if(token.equals(StringValues.std_op_not)) return true;
		return false;
		
	}
}
