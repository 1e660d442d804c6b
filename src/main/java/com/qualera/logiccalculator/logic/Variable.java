/*
 * Named boolean input pairing a token with a settable value that terms read through evaluate.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.util.Log;

public class Variable
{
	private String token;
	/**
	 * Defaults to false, so evaluate returns false until setValue is called.
	 */
	private boolean value;

	public Variable(String token)
	{
		this.token = token;
		
		Log.i("Parse", "Variable: " + token);
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public boolean evaluate()
	{
		return value;
	}

	public String toFormula(Context context)
	{
		return token;
	}

	public String getToken()
	{
		return token;
	}

	/**
	 * Exact, case-sensitive match against StringValues.std_variables; a null token returns false.
	 */
	public static boolean isVariable(String token)
	{
		for (String var : StringValues.std_variables)
		{
			if (var.equals(token))
				return true;
		}
		return false;
	}
}
