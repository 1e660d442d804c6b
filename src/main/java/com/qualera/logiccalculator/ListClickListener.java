package com.qualera.logiccalculator;

/**
 * Callback for a tap on a history row, given the row index.
 */
public abstract interface ListClickListener
{
    public abstract void itemClicked(int index);
}
