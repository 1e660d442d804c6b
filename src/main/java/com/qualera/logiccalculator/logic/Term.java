/*
 * Base of the formula tree; every node evaluates itself and renders aligned token and result
 * arrays for display.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;

public abstract class Term{

    public abstract boolean evaluate();
    public abstract String toFormula(Context c);
    public abstract String[] toTokenArray(Context c);
    public abstract String toResult(Context c);
    public abstract String[] toResultArray(Context c);
    public abstract int getResultIndex(Context c);
}
