/*
 * Checked parse error carrying the index of the offending token in the token list, plus its
 * message.
 */
package com.qualera.logiccalculator.logic;

public class SyntaxErrorException extends Exception{

    private int errorPosition;

    public SyntaxErrorException(int errorPosition, String message){
        super(message);
        this.errorPosition=errorPosition;
    }

    public int getErrorPosition(){
        return this.errorPosition;
    }
}
