/*
 * Main calculator screen, where the formula is edited only through on-screen buttons and kept as a
 * list of tokens in standard form. The text field shows those tokens converted to the current
 * display symbols and separated by single spaces. beforeTokenIndexAt maps a cursor offset to a
 * token index and stringIndexAt maps back, so insertions and deletions always act on whole tokens.
 * The tokens are validated and recorded in history before the variables or truth table screen
 * opens, and the history screen can send back an entry that replaces them. Tokens and cursor
 * survive recreation through the saved state and the selection field used in onResume.
 */
package com.qualera.logiccalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.qualera.logiccalculator.logic.Formula;
import com.qualera.logiccalculator.logic.StringValues;
import com.qualera.logiccalculator.logic.SyntaxErrorException;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity
{
    private EditText inputView;
    /**
     * Formula in standard form, one symbol per element; every display update derives the text from
     * this list, never the reverse.
     */
    private ArrayList<String> inputTokens;
    /**
     * Cursor offset carried across pause and resume, and set from saved state or a history result.
     */
    private int selection;

    /**
     * Process-wide flag, so StringValues maps are loaded only by the first MainActivity created;
     * later reloads happen in SettingsActivity.onPause.
     */
    public static boolean stringsInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!stringsInit)
        {
            StringValues.initMaps(this.getApplicationContext());
            stringsInit = true;
        }

        // The soft keyboard is suppressed because input comes only from the calculator buttons.
        // Below API 21, setShowSoftInputOnFocus is unavailable, so the field is made unclickable
        // and unfocusable instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        inputView = findViewById(R.id.main_input);
        inputView.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            inputView.setShowSoftInputOnFocus(false);
        }
        else
        {
            inputView.setClickable(false);
            inputView.setFocusable(false);
        }

        // A missing token list falls back to an empty one; otherwise the cursor offset is read
        // back as well.
        if (savedInstanceState != null)
        {
            inputTokens = savedInstanceState.getStringArrayList("inputTokens");
            if (inputTokens == null)
            {
                inputTokens = new ArrayList<>();
                updateInputView();
            }
            else
            {
                updateInputView();
                // onResume places the cursor from this field.
                selection = savedInstanceState.getInt("inputSelection");
            }
        }
        else
        {
            Log.e("onCreate", "No savedInstanceState");
            inputTokens = new ArrayList<>();
        }

        updateButtonTexts();
    }

    /**
     * Dispatches the layout's buttons by view id; any id not matched explicitly is treated as a
     * symbol button, whose label is converted back to standard form and inserted as one token
     * after the cursor.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_main_variables)
        {
            // Navigation happens only when the formula parses; otherwise checkInput shows the
            // error.
            if (checkInput())
            {
                Intent in = new Intent(getApplicationContext(), VariablesActivity.class);
                in.putStringArrayListExtra("formula_tokens", inputTokens);
                startActivity(in);
            }
        }
        else if (view.getId() == R.id.btn_main_truthtable)
        {
            if (checkInput())
            {
                Intent in = new Intent(getApplicationContext(), TruthtableActivity.class);
                in.putStringArrayListExtra("formula_tokens", inputTokens);
                startActivity(in);
            }
        }
        else if (view.getId() == R.id.btn_main_backspace)
        {
            if (inputTokens.size() >= 1)
            {
                // Removes the token just before the cursor and puts the cursor after the token
                // that preceded it. Example with one-character tokens shown as "X Y Z": cursor 3
                // gives token 1, which is removed, and stringIndexAt(0) = 2 leaves the cursor
                // before Z in "X Z".
                if (inputView.getSelectionStart() > 0)
                {
                    int tokenIndex = beforeTokenIndexAt(inputView.getSelectionStart());
                    inputTokens.remove(tokenIndex);
                    updateInputView();
                    inputView.setSelection(stringIndexAt(tokenIndex - 1));
                }
            }
        }
        else if (view.getId() == R.id.btn_main_clear_everything)
        {
            inputTokens.clear();
            updateInputView();
            inputView.setSelection(0, 0);
        } else if (view.getId() == R.id.btn_main_var_custom) {
            // Lets the user pick any entry of StringValues.variables, indexed by the picker's
            // positions 0 to 25. Only the first character, upper-cased, is inserted as one token
            // after the cursor, just like a normal button press.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.main_dialog_title));

            final NumberPicker picker = new NumberPicker(this);
            picker.setMinValue(0);
            picker.setMaxValue(25);
            picker.setDisplayedValues(StringValues.variables);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            builder.setView(picker);

            builder.setPositiveButton("OK", (dialog, which) -> {
                String addString = String.valueOf(StringValues.variables[picker.getValue()].charAt(0)).toUpperCase();
                int tokenIndex = 1 + beforeTokenIndexAt(inputView.getSelectionStart());
                inputTokens.add(tokenIndex, StringValues.currentToStandard(addString));
                updateInputView();
                inputView.setSelection(stringIndexAt(tokenIndex));
                tryHideKeyboard();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
                tryHideKeyboard();
            });
            builder.show();
        }
        else
        {
            String addString = ((Button) view).getText().toString();
            // beforeTokenIndexAt returns -1 at offset 0, so insertion lands at index 0. Example
            // with "X Y Z" and cursor 1: the new token goes to index 1, and stringIndexAt(1) = 4
            // puts the cursor after it and its space.
            int tokenIndex = 1 + beforeTokenIndexAt(inputView.getSelectionStart());
            inputTokens.add(tokenIndex, StringValues.currentToStandard(addString));
            updateInputView();
            inputView.setSelection(stringIndexAt(tokenIndex));
        }
    }

    /**
     * Hides the soft keyboard the picker dialog may have raised, using the window of the currently
     * focused view; this is done only from API 21, matching the branch in onCreate.
     */
    private void tryHideKeyboard()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Runs the precheck and then the full parse, both of which report problems by throwing
     * SyntaxErrorException; only when both pass is the formula saved to history and true returned.
     * On failure, the message is shown as a toast. If the error position names an existing token,
     * that token is drawn red and bold and the cursor is placed after it.
     */
    public boolean checkInput()
    {
        try
        {
            Formula.precheckForErrors(inputTokens, getApplicationContext());
            Formula.parse(inputTokens, getApplicationContext());
            HistoryActivity.addValueToHistory(inputTokensToStringHistory(), this.getApplicationContext());
        }
        catch (SyntaxErrorException e)
        {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

            if (e.getErrorPosition() < inputTokens.size())
            {
                updateInputViewWithHighlight(e.getErrorPosition());
                inputView.setSelection(stringIndexAt(e.getErrorPosition()));
            }

            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String inputTokensToString()
    {
        String s = "";
        for (String token : inputTokens)
        {
            s += token;
        }
        return s;
    }

    private CharSequence inputTokensToStringHighlight(int num)
    {
        String s = "";
        for (int i = 0; i < inputTokens.size(); ++i)
        {
            if (i != num)
            {
                s += inputTokens.get(i);
            }
            else
            {
                s += "<font color=\"red\"><b>" + inputTokens.get(i) + "</b></font>";
            }
        }
        return Html.fromHtml(s);
    }

    // History format: \u001e followed by the tokens, separated by \u001f
    private String inputTokensToStringHistory()
    {
        // The leading marker lets HistoryActivity and onActivityResult tell this form apart from
        // older entries stored one character per token; an empty formula is stored as the marker
        // alone.
        if (inputTokens.size() == 0)
        {
            return "\u001e";
        }

        String s = "\u001e" + inputTokens.get(0);
        for (int i = 1; i < inputTokens.size(); ++i)
        {
            s += "\u001f" + inputTokens.get(i);
        }
        return s;
    }

    private int tokenIndexAt(int index)
    {
        int i = -1;
        for (String token : StringValues.standardToCurrent(inputTokens))
        {
            if (index >= token.length())
            {
                ++i;
                index -= token.length() - 1;
                continue;
            }

            return i;
        }

        return i;
    }

    /**
     * Maps a cursor offset in the displayed text to the index of the token ending before it,
     * subtracting each token's width plus one separating space, with no space after the last
     * token. It returns -1 at offset 0 and the token count when the offset lies past the end.
     * Example with "X Y Z": offsets 1 and 2 give 0, offsets 3 and 4 give 1, and offset 5 gives 2.
     */
    private int beforeTokenIndexAt(int index)
    {
        int i = 0;
        int j = -1;
        ArrayList<String> order = StringValues.standardToCurrent(inputTokens);
        if (index <= 0)
        {
            return j;
        }

        for (String token : order)
        {
            if (index > token.length() + ((i != order.size() - 1) ? 1 : 0))
            {
                index -= token.length() + ((i != order.size() - 1) ? 1 : 0);
                ++i;
                continue;
            }

            return i;
        }

        return i;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateInputView();
        try
        {
            inputView.setSelection(selection);
        }
        catch (Exception e) {}

        updateButtonTexts();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Remembers the cursor so onResume can restore it after the text is rebuilt.
        selection = inputView.getSelectionStart();
    }

    /**
     * Returns the offset just after the given token and its following space, or just after the
     * last token, by summing display widths. Example with "X Y Z": index 0 gives 2, 1 gives 4 and
     * 2 gives 5; -1 gives 0 because the loop never runs.
     */
    private int stringIndexAt(int index)
    {
        int length = 0;
        ArrayList<String> order = StringValues.standardToCurrent(inputTokens);

        for (int i = 0; i <= index; ++i)
        {
            length += order.get(i).length();
            if (i != order.size() - 1)
            {
                ++length;
            }
        }

        return length;
    }

    public void updateInputView()
    {
        ArrayList<String> order = StringValues.standardToCurrent(inputTokens);
        String outValue = "";
        for (int i = 0; i < order.size(); ++i)
        {
            outValue += order.get(i);
            if (i != order.size() - 1)
            {
                outValue += " ";
            }
        }
        inputView.setText(outValue);
    }

    /**
     * Same layout as updateInputView, but rendered through Html.fromHtml so the token at num
     * appears red and bold; a num outside the list highlights nothing.
     */
    public void updateInputViewWithHighlight(int num)
    {
        ArrayList<String> order = StringValues.standardToCurrent(inputTokens);
        String outValue = "";
        for (int i = 0; i < order.size(); ++i)
        {
            if (i != num)
            {
                outValue += order.get(i);
            }
            else
            {
                outValue += "<font color=\"red\"><b>" + order.get(i) + "</b></font>";
            }

            if (i != order.size() - 1)
            {
                outValue += " ";
            }
        }
        inputView.setText(Html.fromHtml(outValue));
    }

    /**
     * Variable buttons are relabelled by converting their current label through standardToCurrent;
     * operator and bracket buttons take their labels directly from the StringValues fields.
     */
    public void updateButtonTexts()
    {
        Button btnVarP = findViewById(R.id.btn_main_var_p);
        Button btnVarQ = findViewById(R.id.btn_main_var_q);
        Button btnVarR = findViewById(R.id.btn_main_var_r);
        Button btnVarS = findViewById(R.id.btn_main_var_s);
        Button btnOpAnd = findViewById(R.id.btn_main_op_and);
        Button btnOpEquality = findViewById(R.id.btn_main_op_equality);
        Button btnOpImplication = findViewById(R.id.btn_main_op_implication);
        Button btnOpNot = findViewById(R.id.btn_main_op_not);
        Button btnOpOr = findViewById(R.id.btn_main_op_or);
        Button btnOpXor = findViewById(R.id.btn_main_op_xor);
        Button btnBracketClose = findViewById(R.id.btn_main_bracket_close);
        Button btnBracketOpen = findViewById(R.id.btn_main_bracket_open);

        btnVarP.setText(StringValues.standardToCurrent((String) btnVarP.getText()));
        btnVarQ.setText(StringValues.standardToCurrent((String) btnVarQ.getText()));
        btnVarR.setText(StringValues.standardToCurrent((String) btnVarR.getText()));
        btnVarS.setText(StringValues.standardToCurrent((String) btnVarS.getText()));
        btnOpAnd.setText(StringValues.op_and);
        btnOpEquality.setText(StringValues.op_equ);
        btnOpImplication.setText(StringValues.op_imp);
        btnOpNot.setText(StringValues.op_not);
        btnOpOr.setText(StringValues.op_or);
        btnOpXor.setText(StringValues.op_xor);
        btnBracketClose.setText(StringValues.bracket_close);
        btnBracketOpen.setText(StringValues.bracket_open);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("inputTokens", inputTokens);
        outState.putInt("inputSelection", inputView.getSelectionStart());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_info)
        {
            startActivity(new Intent(getApplicationContext(), InfoActivity.class));
            return true;
        }

        if (id == R.id.action_history)
        {
            Intent in = new Intent(getApplicationContext(), HistoryActivity.class);
            // Started for a result, so a picked entry comes back through onActivityResult.
            in.putStringArrayListExtra("formula_tokens", inputTokens);
            startActivityForResult(in, 0);
            return true;
        }

        if (id == R.id.action_settings)
        {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 255 from HistoryActivity is handled, and the stored entry replaces the
        // current tokens. New entries are split on the unit separator after the marker; old ones
        // become one token per character. Setting selection as well as the cursor matters because
        // onResume runs afterwards and restores the cursor from that field.
        if (resultCode == HistoryActivity.history_result_id)
        {
            Log.d("onActivityResult", "History Result");
            inputTokens.clear();
            String formula = data.getStringExtra(HistoryActivity.history_result_tag);
            if (formula.startsWith(String.valueOf('\u001e')))
            {
                inputTokens.addAll(Arrays.asList(formula.substring(1).split(String.valueOf('\u001f'))));
            }
            else
            {
                for (char c : data.getStringExtra(HistoryActivity.history_result_tag).toCharArray())
                {
                    inputTokens.add(String.valueOf(c));
                }
            }

            updateInputView();
            inputView.setSelection(inputView.getText().length());
            selection = inputView.getText().length();
        }
    }
}
