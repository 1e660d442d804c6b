/*
 * Callback that reports which list row was tapped, by its index.
 */
package com.qualera.logiccalculator;

public interface ListClickListener
{
    void itemClicked(int index);
}
