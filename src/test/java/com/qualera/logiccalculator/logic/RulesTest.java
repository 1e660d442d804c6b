/*
 * Checks the logic layer under Robolectric, which supplies the Context whose strings and
 * preferences the parser, symbol maps and history read. Formulas are written as space-separated
 * tokens. assertError runs precheckForErrors and then parse, as the editor does, and matches the
 * error message and token index. results lists the main operator's value for every variable
 * assignment. The symbol test changes a shared preference and the static maps, and it restores
 * both in finally so later tests see the defaults.
 */
package com.qualera.logiccalculator.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualera.logiccalculator.HistoryActivity;
import com.qualera.logiccalculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The rules the jobs rest on: checking and parsing formulas, evaluating them, the symbol maps and
 * the history's store.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    private final Context c = RuntimeEnvironment.getApplication();

    private static ArrayList<String> tokens(String formula)
    {
        // Splits on single spaces, so tokens must be separated by exactly one space.
        return new ArrayList<>(Arrays.asList(formula.split(" ")));
    }

    private Formula parse(String formula) throws SyntaxErrorException
    {
        return Formula.parse(tokens(formula), c);
    }

    /** Checks a formula as the editor does and expects the error at the token. */
    private void assertError(String formula, int position, int message)
    {
        // Either stage may throw. The test fails only if both accept the formula.
        try
        {
            Formula.precheckForErrors(tokens(formula), c);
            Formula.parse(tokens(formula), c);
            fail("accepted " + formula);
        }
        catch (SyntaxErrorException e)
        {
            // The formula doubles as the assertion message, and the expected message is the
            // resource string resolved through the same context.
            assertEquals(formula, c.getString(message), e.getMessage());
            assertEquals(formula, position, e.getErrorPosition());
        }
    }

    /** The main operator's value for each assignment of the sorted variables, all-false first. */
    private String results(String formula) throws SyntaxErrorException
    {
        Formula f = parse(formula);
        Variable[] variables = f.getVariables();
        String out = "";
        // Counts rows from 0 to 2ⁿ−1. Variable i takes bit n−1−i of the row, so the first sorted
        // variable is the highest bit. With two variables, row 2 (binary 10) sets P true and Q
        // false.
        for (int row = 0; row < 1 << variables.length; ++row)
        {
            for (int i = 0; i < variables.length; ++i)
            {
                variables[i].setValue((row >> (variables.length - 1 - i) & 1) == 1);
            }
            // Appends the value in the main operator's column, so the string has 2ⁿ characters
            // with the all-false row first.
            out += f.toResultArray(c)[f.getResultIndex(c)];
        }
        return out;
    }

    @Test
    public void precheckReportsSymbolsAndBracketsAtTheirToken() throws SyntaxErrorException
    {
        // An empty token list makes precheck return false instead of throwing.
        assertFalse(Formula.precheckForErrors(new ArrayList<>(), c));
        // Positions are token indexes: the second operator "∨" is at 2, the "Q" with no operator
        // before it at 1, and "1" is not a valid token. An unclosed bracket is reported at the
        // first "(" and a surplus ")" at its own index 4.
        assertError("P ∧ ∨ Q", 2, R.string.error_not_valid_symbol);
        assertError("P Q", 1, R.string.error_not_valid_symbol);
        assertError("P ∧ 1", 2, R.string.error_not_valid_symbol);
        assertError("( P ∧ ( Q", 0, R.string.error_not_valid_bracket_term);
        assertError("P ) ∧ Q )", 4, R.string.error_not_valid_bracket_term);
    }

    @Test
    public void parseReportsMissingPartsAtTheirToken()
    {
        // These pass precheck and fail in parse. A missing right side is reported at the operator,
        // and an empty bracket at its "(".
        assertError("P ∧", 1, R.string.error_not_valid_symbol);
        assertError("( )", 0, R.string.error_not_valid_symbol);
        assertError("¬ ∧ P", 0, R.string.error_not_valid_not_term);
        assertError("¬ ¬", 1, R.string.error_not_valid_not_term);
        // A missing operator is reported at the token after the gap: "Q" at 3 in "( P ) Q", and
        // "(" at 1 in "P ( Q )".
        assertError("( P ) Q", 3, R.string.error_missing_operator);
        assertError("¬ ( P ) Q", 4, R.string.error_missing_operator);
        assertError("P ( Q )", 1, R.string.error_missing_operator);
    }

    @Test
    public void operatorsGroupToTheLeftAndBracketsNest() throws SyntaxErrorException
    {
        // Left grouping reads this as (P ∧ Q) ∨ R, so the main operator is "∨" at index 3. Row 1
        // (P=0, Q=0, R=1) gives 1.
        Formula f = parse("P ∧ Q ∨ R");
        assertEquals(3, f.getResultIndex(c));
        assertEquals("01010111", results("P ∧ Q ∨ R"));
        assertEquals("00000111", results("P ∧ ( Q ∨ R )"));
        // Redundant outer brackets leave "⇔" as the main operator, at token index 3.
        assertEquals(3, parse("( ( P ⇔ Q ) )").getResultIndex(c));
        assertEquals("1001", results("( ( P ⇔ Q ) )"));
    }

    @Test
    public void notTakesAVariableABracketOrAnotherNot() throws SyntaxErrorException
    {
        // "¬" binds only to P, so "∧" at index 2 is the main operator.
        assertEquals(2, parse("¬ P ∧ Q").getResultIndex(c));
        assertEquals("0100", results("¬ P ∧ Q"));
        assertEquals("1110", results("¬ ( P ∧ Q )"));
        assertEquals("1000", results("¬ ( P ) ∧ ¬ Q"));
        assertEquals("01", results("¬ ¬ P"));
    }

    @Test
    public void eachOperatorEvaluates() throws SyntaxErrorException
    {
        assertEquals("0001", results("P ∧ Q"));
        assertEquals("0111", results("P ∨ Q"));
        assertEquals("1101", results("P → Q"));
        assertEquals("0110", results("P ⊕ Q"));
        assertEquals("1001", results("P ⇔ Q"));
        assertEquals("10", results("¬ P"));
    }

    @Test
    public void tokenAndResultArraysLineUpOnTheMainOperator() throws SyntaxErrorException
    {
        // Variables come back sorted as P, Q, R, whatever order they appear in. With only Q true,
        // "→" is 0 because Q is true and P false. "¬" gives 1, "⊕" with R false gives 1, and
        // brackets get empty results.
        Formula f = parse("¬ ( Q → P ) ⊕ R");
        assertArrayEquals(new String[]{"P", "Q", "R"},
                Arrays.stream(f.getVariables()).map(Variable::getToken).toArray());
        f.getVariables()[1].setValue(true);
        assertArrayEquals(new String[]{"¬", "(", "Q", "→", "P", ")", "⊕", "R"}, f.toTokenArray(c));
        assertArrayEquals(new String[]{"1", "", "1", "0", "0", "", "1", "0"}, f.toResultArray(c));
        assertEquals(6, f.getResultIndex(c));
    }

    @Test
    public void symbolMapsFollowTheSettings() throws SyntaxErrorException
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // commit writes synchronously, so initMaps reads the new symbol. The maps are static, so
        // they are rebuilt again in finally.
        prefs.edit().putString(c.getString(R.string.and), "&").commit();
        StringValues.initMaps(c);
        try
        {
            assertEquals("∧", StringValues.currentToStandard("&"));
            assertEquals("&", StringValues.standardToCurrent("∧"));
            // Once "&" is the current symbol for and, the standard "∧" no longer maps back from
            // the current side.
            assertNull(StringValues.currentToStandard("∧"));
            // Parsed tokens stay standard, and the token array shows the current symbols.
            assertEquals("&", parse("P ∧ Q").toTokenArray(c)[1]);
        }
        finally
        {
            prefs.edit().putString(c.getString(R.string.and), "∧").commit();
            StringValues.initMaps(c);
        }
    }

    @Test
    public void historyKeepsNewestFirstWithoutRepeatsAndAtMost32()
    {
        // Adds entries 0 to 39. Only the newest 32 remain, 39 down to 8, and 0 to 7 are dropped.
        for (int i = 0; i < 40; ++i)
        {
            HistoryActivity.addValueToHistory("\u001e" + i, c);
        }
        SharedPreferences store = c.getSharedPreferences(HistoryActivity.history_tag, 0);
        String before = store.getString(HistoryActivity.history_tag, "");
        // "20" is already stored, so adding it again leaves the string unchanged: the entry is
        // neither repeated nor moved to the front.
        HistoryActivity.addValueToHistory("\u001e20", c);
        assertEquals(before, store.getString(HistoryActivity.history_tag, ""));

        String[] entries = before.split(",");
        assertEquals(32, entries.length);
        assertEquals("\u001e39", entries[0]);
        assertEquals("\u001e8", entries[31]);
    }
}
