/*
 * Turns a list of standard tokens into a tree of Term nodes and exposes that tree's rendering.
 * precheckForErrors is a cheap linear scan for bad symbols and bracket balance. parse then
 * collects the distinct variables, sorts them by token, and recursively splits the token range at
 * the rightmost binary operator outside brackets. Every split is at the rightmost top-level
 * operator, so binary operators have equal precedence and group to the left. A leading negation
 * binds only to the variable or bracket right after it. Errors carry the index of the offending
 * token.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;

import com.qualera.logiccalculator.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Formula {

    /**
     * Root of the tree built by parse; every rendering method below delegates to it.
     */
    private Term term;
    /**
     * Distinct variables sorted alphabetically by token; the VariableTerm leaves refer to these
     * same objects, one per name.
     */
    private Variable[] variables;

    public static final boolean DEBUG=true;

    /**
     * Takes a Context, so it overloads rather than overrides Object.toString.
     */
    public String toString(Context c ){
        return term.toFormula(c);
    }

    public String[] toTokenArray(Context c){
        return term.toTokenArray(c);
    }


    public String toResult(Context c){
        return term.toResult(c);
    }

    public String[] toResultArray(Context c){
        return term.toResultArray(c);
    }

    /**
     * Position in the token and result arrays where the root's own value appears.
     */
    public int getResultIndex(Context c){
        return term.getResultIndex(c);
    }

    public Variable[] getVariables(){
        return variables;
    }



    /**
     * @return true if the token array is ready to parse, false if it is empty
     */
    public static boolean precheckForErrors(ArrayList<String> tokens, Context c)
            throws SyntaxErrorException{
        // Empty input is not an error; the caller gets false and nothing is parsed.
        if(tokens.size()<=0){
            return false;
        }

        // brackets is a running balance and only its final value is checked. The first open and
        // the last close positions are kept so the error can point at one of them.
        int brackets=0;
        int position_of_first_open=-1;
        int position_of_last_close=-1;
        boolean variable_encountered=false;
        boolean binop_encountered=false;

        // The flags reset on every bracket. With tokens A, B, index 1 is a variable while
        // variable_encountered is still true, so it reaches the final else and throws at 1.
        for(int i=0; i<tokens.size(); i++){
            if(tokens.get(i).equals(StringValues.std_bracket_open)){
                brackets++;
                if(position_of_first_open<0)
                    position_of_first_open=i;
                variable_encountered=false;
                binop_encountered=false;
            }else if(tokens.get(i).equals(StringValues.std_bracket_close)){
                brackets--;
                position_of_last_close=i;
                variable_encountered=false;
                binop_encountered=false;
            }else if(BinOp.isBinOp(tokens.get(i), c) || UnOp.isUnOp(tokens.get(i),c)){
                // Two binary operators in a row throw at the second one; a unary operator between
                // them resets the flag.
                if(BinOp.isBinOp(tokens.get(i),c)) {
                    if(binop_encountered)
                        throw new SyntaxErrorException(i, c.getString(R.string.error_not_valid_symbol));
                    variable_encountered=false;
                    binop_encountered=true;
                }else{
                    binop_encountered=false;
                    variable_encountered=false;
                }
            }else if(!variable_encountered && Variable.isVariable(tokens.get(i))){
                variable_encountered=true;
                binop_encountered=false;
            }else{
                throw new SyntaxErrorException(i, c.getString(R.string.error_not_valid_symbol));
            }
        }
        // A negative balance points at the last closing bracket and a positive one at the first
        // opening bracket. For example, ( A ends with balance 1 and reports index 0.
        if(brackets<0)
            throw new SyntaxErrorException(position_of_last_close, c.getString(R.string.error_not_valid_bracket_term));
        if(brackets>0)
            throw new SyntaxErrorException(position_of_first_open, c.getString(R.string.error_not_valid_bracket_term));

        return true;
    }

    public static Formula parse(ArrayList<String> tokens, Context c)
            throws SyntaxErrorException{

        // Distinct variable tokens in order of first appearance; contains skips repeats with a
        // linear check per token.
        ArrayList<String> variables = new ArrayList<>();
        for(int i=0; i<tokens.size(); i++){
            if( Variable.isVariable(tokens.get(i))){
                if(!variables.contains(tokens.get(i))){
                    variables.add(tokens.get(i));
                }
            }
        }

        Variable[] variable_temp=new Variable[variables.size()];
        for(int i=0;  i<variables.size(); i++){
            variable_temp[i]=new Variable(variables.get(i));
        }
        // Sorting gives the variables a fixed alphabetical order, whatever order they appear in: B
        // ∧ A yields [A, B].
        Arrays.sort(variable_temp, (s1, s2) -> s1.getToken().compareTo(s2.getToken()));

        Formula temp= new Formula();
        temp.variables=variable_temp;
        // The whole list is the half-open range [0, size).
        temp.term=parse(tokens, 0, tokens.size(), variable_temp, c);
        return temp;
    }

    /**
     * Parses the half-open range [start, end) into a Term. It tries, in order, a single variable,
     * a leading unary operator, a leading bracket, and otherwise a split at the rightmost
     * top-level binary operator. Every recursive range is strictly shorter, so recursion ends. An
     * empty range reports start-1: A ∧ recurses on [2,2) and flags index 1, the operator.
     */
    private static Term parse(ArrayList<String> tokens, int start, int end, Variable[] variables, Context c)
            throws SyntaxErrorException {
        //check if start exeeds bounds
        if(start>=end){
            //there are no tokens to be parsed
            throw new SyntaxErrorException(start-1, c.getString(R.string.error_not_valid_symbol));
        }

        //CASE 0 - start and end are the same
        if(start==end-1){
            //find variable in variable array
            Variable temp= getVariable(variables, tokens.get(start));
            //return the result
            if(temp==null){
                //the token is not a known variable
                throw new SyntaxErrorException(start, c.getString(R.string.error_not_valid_symbol));
            }else{
                return new VariableTerm(temp);
            }
        }

        //CASE 1 - tokens have the form "!...!X[...]"
        if(UnOp.isUnOp(tokens.get(start), c)) {
            //check if valid term is following
            if (!(getVariable(variables, tokens.get(start + 1)) != null ||
                    tokens.get(start + 1).equals(StringValues.std_bracket_open) ||
                    UnOp.isUnOp(tokens.get(start + 1)
                            , c))) {
                // start+1 is in range because single-token ranges returned above. The token after
                // the operator must be a variable, an opening bracket or another unary operator.
                throw new SyntaxErrorException(start, c.getString(R.string.error_not_valid_not_term));
            }

            //check how many "!" there are in a row
            int not_count=1;
            // Counts the run of unary operators; ¬ ¬ A gives not_count 2 with the operand at
            // start+2.
            for(int i=start+1; i<end; i++){
                if(UnOp.isUnOp(tokens.get(i),c)){
                    not_count++;
                }else{
                    break;
                }
            }
            // The run of operators reaches the end of the range, so there is no operand; the error
            // points at the last operator.
            if(start+not_count==end){
                throw new SyntaxErrorException(start+not_count-1, c.getString(R.string.error_not_valid_not_term));
            }

            //if a formula like "!!!a" has been detected
            if (getVariable(variables, tokens.get(start + not_count))!=null) {
                //return the recursive call of a variable
                //it would be something like (a) therefore the bracket term is not used

                if(start+not_count+1==end){
                    //initialize term
                    Term term=new OpTerm(new UnOp(UnOp.Operator.NOT), new VariableTerm(getVariable(variables, tokens.get(start+not_count))));

                    // The first negation was built above, so the loop adds the remaining
                    // not_count-1 layers outward; ¬¬A becomes NOT(NOT(A)).
                    for(int i=1; i<not_count; i++){
                        term=new OpTerm(new UnOp(UnOp.Operator.NOT), term);
                    }

                    return term;
                }else{
                    int end_of_last_term;
                    //check if the term length is bigger than 1 (therefore a binop is necessary)
                    if(!(end>start+not_count+1)){
                        throw new SyntaxErrorException(start, c.getString(R.string.error_not_valid_not_term));
                    }
                    //search for the last operator in the list
                    int brackets_depth=0;
                    // Scans right to left. A closing bracket raises the depth and an opening one
                    // lowers it, so only operators outside brackets count. For example, ¬A ∧ B ∨ C
                    // splits at ∨ into ¬A ∧ B and C.
                    for(end_of_last_term=end-1; end_of_last_term>=start+not_count+1; end_of_last_term--){
                        if(tokens.get(end_of_last_term).equals(StringValues.std_bracket_close)){
                            brackets_depth++;
                        }
                        if(tokens.get(end_of_last_term).equals(StringValues.std_bracket_open)){
                            brackets_depth--;
                        }
                        if(BinOp.isBinOp(tokens.get(end_of_last_term), c) && brackets_depth==0){
                            break;
                        }
                    }
                    if(end_of_last_term<start+not_count+1){
                        //there is no operator present
                        throw new SyntaxErrorException(start+not_count, c.getString(R.string.error_missing_operator));
                    }else if(!BinOp.isBinOp(tokens.get(end_of_last_term), c)){
                        throw new SyntaxErrorException(end_of_last_term, c.getString(R.string.error_missing_operator));
                    }

                    BinOp op=new BinOp(BinOp.opFromToken(tokens.get(end_of_last_term), c));

                    // The left range still starts at start, so it re-enters this case and the
                    // negations end up applying only to the first operand.
                    Term first_term=parse(tokens, start, end_of_last_term, variables, c);

                    Term last_term = parse(tokens, end_of_last_term + 1, end, variables, c);

                    return new TermOpTerm(first_term, last_term, op);
                }
            }else{
                //return an operator term with the not term and a bracket term

                //this section searches for the closing bracket of the bracket term after the nots as well as the operator linking this and the next term together

                int closing_bracket_of_last_term;
                int brackets_depth = 0;
                // Starts one past the presumed opening bracket after the negations and stops at
                // the closing bracket found at depth zero. For ¬ ( A ∧ B ) ∨ C it stops at index
                // 5.
                for(closing_bracket_of_last_term=start+not_count+1; closing_bracket_of_last_term<end; closing_bracket_of_last_term++){
                    if (tokens.get(closing_bracket_of_last_term).equals(StringValues.std_bracket_open)) {
                        brackets_depth++;
                    }
                    if (tokens.get(closing_bracket_of_last_term).equals(StringValues.std_bracket_close)) {
                        if(brackets_depth==0) {
                            break;
                        }
                        brackets_depth--;
                    }
                }
                if(closing_bracket_of_last_term>=end){
                    //no closing bracket found
                    throw new SyntaxErrorException(start+1, c.getString(R.string.error_not_valid_bracket_term));
                }else if(closing_bracket_of_last_term==end-1){
                    //its not possible that there is an operator right after
                    Term t=new OpTerm(new UnOp(UnOp.Operator.NOT), new BracketTerm(parse(tokens, start+not_count+1, end-1, variables, c)));

                    for(int i=1; i<not_count; i++){
                        t=new OpTerm(new UnOp(UnOp.Operator.NOT), t);
                    }

                    return t;


                }else if(BinOp.isBinOp(tokens.get(closing_bracket_of_last_term+1), c)){
                    //search for the last operator in the list
                    //the position of the last bracket seen is used for the error report
                    int last_bracket_seen = 0;
                    int last_operator = -1;
                    brackets_depth=0;
                    for(int i=end-1; i>=closing_bracket_of_last_term+1; i--){
                        if(tokens.get(i).equals(StringValues.std_bracket_close)){
                            brackets_depth++;
                            last_bracket_seen = i;
                        }
                        if(tokens.get(i).equals(StringValues.std_bracket_open)){
                            brackets_depth--;
                            last_bracket_seen = i;
                        }
                        if(BinOp.isBinOp(tokens.get(i),c) && brackets_depth==0){
                            last_operator = i;
                            break;
                        }
                    }
                    if(last_operator<0){
                        throw new SyntaxErrorException(last_bracket_seen, c.getString(R.string.error_not_valid_bracket_term));
                    }

                    BinOp op=new BinOp(BinOp.opFromToken(tokens.get(last_operator), c));

                    Term first_term=parse(tokens, start, last_operator, variables, c);

                    Term last_term = parse(tokens, last_operator + 1, end, variables, c);

                    return new TermOpTerm(first_term, last_term, op);
                }else{
                    // The bracket group is followed by something other than a binary operator, so
                    // the error points just after it.
                    throw new SyntaxErrorException(closing_bracket_of_last_term+1, c.getString(R.string.error_missing_operator));
                }
            }
        }else if(tokens.get(start).equals(StringValues.std_bracket_open)) {
            //CASE 2 - tokens have the form "[...]..."

            //this if case: [...]
            int closing_bracket_of_first_term;
            int brackets_depth=0;
            // Finds the bracket matching the one at start, with depth skipping nested pairs. In (
            // ( A ) ∧ B ) ∨ C the inner ) at 3 only lowers depth, and the loop stops at 6.
            for(closing_bracket_of_first_term=start+1; closing_bracket_of_first_term<end; closing_bracket_of_first_term++){
                if(tokens.get(closing_bracket_of_first_term).equals(StringValues.std_bracket_open))
                    brackets_depth++;
                if(tokens.get(closing_bracket_of_first_term).equals(StringValues.std_bracket_close)){
                    if(brackets_depth==0)
                        break;
                    brackets_depth--;

                }
            }
            if(closing_bracket_of_first_term>=end){
                //no closing bracket found
                throw new SyntaxErrorException(start, c.getString(R.string.error_not_valid_bracket_term));
            }else if(closing_bracket_of_first_term==end-1){
                //its not possible that there is an operator right after
                return new BracketTerm(parse(tokens, start+1, end-1, variables, c));

            }else{
                //search for the last operator in the list
                int last_operator = -1;
                brackets_depth=0;
                // Same right-to-left scan as above. ( A ) ∧ B ∨ C splits at ∨, and the left part
                // is parsed again from start, so its bracket becomes a BracketTerm operand.
                for(int i=end-1; i>=closing_bracket_of_first_term+1; i--){
                    if(tokens.get(i).equals(StringValues.std_bracket_close)){
                        brackets_depth++;
                    }
                    if(tokens.get(i).equals(StringValues.std_bracket_open)){
                        brackets_depth--;
                    }
                    if(BinOp.isBinOp(tokens.get(i),c) && brackets_depth==0){
                        last_operator = i;
                        break;
                    }
                }
                // No top-level operator follows the bracket group, so the error points just after
                // its closing bracket.
                if(last_operator<0){
                    throw new SyntaxErrorException(closing_bracket_of_first_term+1, c.getString(R.string.error_missing_operator));
                }
                //from here it is known that tokens has the form [...]BinOp...

                BinOp op=new BinOp(BinOp.opFromToken(tokens.get(last_operator), c));

                Term first_term=parse(tokens, start, last_operator, variables, c);

                Term last_term = parse(tokens, last_operator + 1, end, variables, c);

                return new TermOpTerm(first_term, last_term, op);
            }
        }else{
            //find last binop of the expression

            int last_binary_operator=0;
            // Any other first token is taken as an operand, so the scan stops at start+1. A ∧ B ∨
            // C splits at index 3 into A ∧ B and C.
            int bracket_depth=0;
            //start after the first term
            for(last_binary_operator=end-1; last_binary_operator>=start+1; last_binary_operator--){
                if(tokens.get(last_binary_operator).equals(StringValues.std_bracket_close)){
                    bracket_depth++;
                }
                if(tokens.get(last_binary_operator).equals(StringValues.std_bracket_open)){
                    bracket_depth--;
                }
                if(BinOp.isBinOp(tokens.get(last_binary_operator),c) && bracket_depth==0){
                    break;
                }
            }
            // The scan found no top-level operator, as in A ( B ), so the error points at start+1.
            if(last_binary_operator<start+1){
                //there is no operator present
                throw new SyntaxErrorException(start+1, c.getString(R.string.error_missing_operator));
            }

            BinOp op=new BinOp(BinOp.opFromToken(tokens.get(last_binary_operator),c));

            Term first_term=parse(tokens, start, last_binary_operator, variables, c);


            Term last_term=parse(tokens, last_binary_operator+1, end, variables, c);

            return new TermOpTerm(first_term, last_term, op);
        }
    }

    /**
     * Linear search by token. null means the token is not one of this formula's variables; callers
     * throw on it, except in the negation case, where it selects the bracket branch.
     */
    private static Variable getVariable(Variable[] variables, String token){
        for(Variable v: variables){
            if(v.getToken().equals(token)){
                return v;
            }
        }
        return null;
    }
}
