/*
 * Shows a formula above a row of its current result values, with one switch per variable, and
 * recomputes the results whenever a switch changes. onCreate parses the tokens, measures the
 * column widths, builds the formula and result rows, then lays out the switches two per row. The
 * result cells are kept in resultParts, so a switch change only rewrites their text instead of
 * rebuilding the table. The column widths computed once in onCreate are reused for every update.
 */
package com.qualera.logiccalculator;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualera.logiccalculator.logic.Formula;
import com.qualera.logiccalculator.logic.StringValues;
import com.qualera.logiccalculator.logic.SyntaxErrorException;
import com.qualera.logiccalculator.logic.Variable;

import java.util.ArrayList;

public class VariablesActivity extends AppCompatActivity {
    /**
     * formulaTable holds the token row and the result row; variablesTable holds an empty row
     * followed by the rows of switches.
     */
    TableLayout formulaTable;
    TableLayout variablesTable;
    Variable[] variables;
    Formula formula;
    /**
     * Indexed by token position; result cells at the same position reuse these widths.
     */
    int[] columnWidths;
    /**
     * Filled by createFormulaTable; updateResultTable writes into these views in place.
     */
    TextView[] resultParts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variables);

        getSupportActionBar().setTitle(R.string.variable_values);

        formulaTable = findViewById(R.id.var_formula);
        variablesTable = findViewById(R.id.var_variables);

        //receiving formula
        ArrayList<String> tokens = getIntent().getStringArrayListExtra("formula_tokens");
        try {
            formula = Formula.parse(tokens, getApplicationContext());
        } catch (SyntaxErrorException e) {
            e.printStackTrace();
            // Without a formula there is nothing to show, so the screen closes.
            finish();
            return;
        }

        // The widths and the formula table must exist before the switches are created, because the
        // listener calls updateResultTable, which needs resultParts.
        columnWidths = calculateColumnWidths(formula);
        createFormulaTable(formula, columnWidths);

        // variables stores the variable Objects to work with
        variables = formula.getVariables();

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Finds the variable by comparing the switch label with each token, so the label
                // is the only link between a switch and its variable; if two variables share a
                // token, the first match wins.
                // get the variable which belongs to the switch
                for (int i = 0; i < variables.length; i++) {
                    // if the corresponding variable has been found
                    if (buttonView.getText().toString().equals(variables[i].getToken())) {
                        // set the value of the corresponding variable
                        variables[i].setValue(isChecked);

                        // update the higher order operation table
                        updateResultTable(columnWidths);

                        // end loop
                        break;
                    }
                }
            }
        };


        // ensures that there are not more than 2 switches in one row
        TableRow variableRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_row, null);
        // The first row is added before the loop, so the first switch always has a row to go into.
        variablesTable.addView(variableRow);
        for (int i = 0; i < variables.length;) {
            //create switch an add switch to row
            Switch vSwitch = (Switch) LayoutInflater.from(getApplicationContext()).inflate(R.layout.variable_switch, null);
            System.out.println(vSwitch == null);
            //sets text to the variables token and set an OnCheckedChangeListener
            vSwitch.setText(variables[i].getToken());
            vSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
            // add switch to row
            variableRow.addView(vSwitch);

            //add row to table and create a new one
            i++;
            // A new row is started after every second switch, and only if more variables remain.
            // With three variables, a and b go in the first row and c in a second; with two, no
            // empty row is left behind.
            if (i%2 == 0 && i<variables.length) {
                variableRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_row, null);
                variablesTable.addView(variableRow);
            }
        }
    }

    // creates the row containing the formula and the row containing its result parts
    public void createFormulaTable(Formula formula, int[] columnWidths) {
        // Reads this.formula rather than the parameter. Token cells and result cells share
        // indices, so each result part sits under the token at the same position and both use
        // columnWidths[i]; toResultArray must not return more parts than toTokenArray, or the
        // width lookup runs past the array.
        TableRow formulaRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_row, null);
        int resultIndex = this.formula.getResultIndex(getApplicationContext());
        // get the parts of the formula as string
        String[] formulaParts = this.formula.toTokenArray(getApplicationContext());

        for (int i = 0; i < formulaParts.length; i++) {
            // create cell
            TextView formulaPart = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_cell, null);
            // set text
            formulaPart.setText(formulaParts[i]);

            // color the cell red if it's at resultIndex and the entire formula gets evaluated as this
            if (i == resultIndex) {
                formulaPart.setTextColor(Color.RED);
            }

            //set width
            formulaPart.setWidth(columnWidths[i]);

            // add cell to row
            formulaRow.addView(formulaPart);
        }
        // add row to table
        formulaTable.addView(formulaRow);
        // An empty formula_row is placed at the top of variablesTable, before any switch rows are
        // added.
        formulaRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_row, null);
        variablesTable.addView(formulaRow);

        // The local variable is reused for the result row, which goes into formulaTable under the
        // token row.
        formulaRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_row, null);

        String[] parts = this.formula.toResultArray(getApplicationContext());

        this.resultParts = new TextView[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // create cell
            TextView formulaPart = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_cell, null);
            // set text
            formulaPart.setText(parts[i]);

            // color the cell red if it's at resultIndex and the entire formula gets evaluated as this
            if (i == resultIndex) {
                formulaPart.setTextColor(Color.RED);
            }

            //set width
            formulaPart.setWidth(columnWidths[i]);

            // add cell to row
            formulaRow.addView(formulaPart);

            // add result cell to result cell array
            resultParts[i] = formulaPart;
        }
        // add row to table
        formulaTable.addView(formulaRow);
    }

    // calculates the result depending on the variable values
    public void updateResultTable(int[] columnWidths) {

        // Recomputes every part from the variables' current values; the array must be no longer
        // than the one createFormulaTable saw, because resultParts was sized then.
        String[] parts = this.formula.toResultArray(getApplicationContext());

        // changes the value of all result parts
        for (int i = 0; i < parts.length; i++) {
            resultParts[i].setText(parts[i]);
            resultParts[i].setWidth(columnWidths[i]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // as this activity consists of only one "page" the up function behaves the same as back
        onBackPressed();
        // Every menu item, including the up arrow, goes back.
        return true;
    }

    // measures the width of every cell and returns a column of their maximum
    public int[] calculateColumnWidths(Formula formula) {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // gets width of t and f
        int widthTruth = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                StringValues.val_true,
                false);
        // Same sizing as in TruthtableActivity but without variable columns: index i matches token
        // i, and columns other than brackets are widened to fit the plain true and false values.
        int widthFalse = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                StringValues.val_false,
                false);

        // gets all parts of the formula
        String[] formulaParts = formula.toTokenArray(getApplicationContext());

        // width of one column in the table
        int[] columnWidths = new int[formulaParts.length];

        // finds maximum of the width of the parts
        for (int i = 0; i < formulaParts.length; i++) {
            // measure part
            int thisColumn = getWidthOf(
                    (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                    formulaParts[i],
                    false);

            // don't inflate the cells containing the brackets
            if (formulaParts[i].equals(StringValues.bracket_close) || formulaParts[i].equals(StringValues.bracket_open)) {
                // Brackets keep only their own width and are never widened to fit a value.
                columnWidths[i] = thisColumn;

            } else {

                // get the highest value of the previous calculations
                thisColumn = Math.max(thisColumn, widthFalse);
                thisColumn = Math.max(thisColumn, widthTruth);

                columnWidths[i] = thisColumn;
            }
        }
        return columnWidths;
    }

    // helper function to measure the width of a cell
    private int getWidthOf(TextView view, String value, boolean html) {
        if (html) {
            // With html set, the markup is parsed first, so the tags do not count towards the
            // measured width.
            view.setText(Html.fromHtml(value));
        } else {
            view.setText(value);
        }
        view.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }
}
