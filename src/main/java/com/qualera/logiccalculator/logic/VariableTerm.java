/*
 * Leaf Term that wraps one Variable, passing evaluation and formula text to it and exposing its
 * token and result as one-element arrays.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.util.Log;

public class VariableTerm extends Term
{
	private Variable var;
	
	public VariableTerm(Variable var)
	{
		this.var = var;
		
		Log.i("Parse", "VariableTerm");
	}

	
	@Override
	public boolean evaluate()
	{
		return var.evaluate();
	}

	@Override
	public String toFormula(Context context)
	{
		return var.toFormula(context);
	}
	
	@Override
	public String[] toTokenArray(Context context)
	{
		// The raw token is the term's only token.
		return new String[]{var.getToken()};
	}

	@Override
	public String toResult(Context context)
	{
		// Reads the variable's current value each call, so later setValue calls change the text.
		return var.evaluate() ? StringValues.val_true : StringValues.val_false;
	}
	
	@Override
	public String[] toResultArray(Context context)
	{
		return new String[]{var.evaluate() ? StringValues.val_true : StringValues.val_false};
	}


	@Override
	public int getResultIndex(Context context) {
		// Index 0 because the result array always has exactly one element.
		return 0;
	}
}
