/*
 * Shows the saved formula history as a list, hands a chosen entry back to the caller, and provides
 * the static method that records formulas into that history. All entries live in one comma-joined
 * string under a single key in a private SharedPreferences file, newest first and capped at 32.
 * addValueToHistory writes that string, and onCreate reads it, splits it and converts each entry
 * into display symbols through StringValues. Tapping a row returns the raw stored entry with
 * result code 255. The clear menu item empties both the list and the stored string.
 */
package com.qualera.logiccalculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualera.logiccalculator.logic.StringValues;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity
{
    /**
     * Serves both as the SharedPreferences file name and as the key of the single string stored
     * inside it.
     */
    public static final String history_tag = "HISTORY";
    /**
     * Intent extra key and result code under which a picked entry is returned; MainActivity
     * compares the result code to recognise a reply from this screen.
     */
    public static final String history_result_tag = "FORMULA";
    public static final int history_result_id = 255;

    /**
     * Once the stored list holds this many entries, each new entry pushes the oldest one off the
     * end.
     */
    private static final int MAX_HISTORY_LENGTH = 32;

    /**
     * Raw stored entries, in the same order as the rows shown, so a row index selects its source
     * entry directly.
     */
    String[] history;
    HistoryListAdapter adapter;
    RecyclerView listView;
    ArrayList<String> originalTokens;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setTitle(R.string.history);

        // The caller's current tokens, kept so they can be handed back.
        originalTokens = this.getIntent().getStringArrayListExtra("formula_tokens");

        SharedPreferences sharedPreferences = getSharedPreferences(history_tag, Context.MODE_PRIVATE);
        String preferencesHistoryString = sharedPreferences.getString(history_tag, "");
        // Splitting an empty string would yield one empty entry, so an empty history is modelled
        // as an empty array instead.
        if (preferencesHistoryString.length() <= 0)
        {
            history = new String[0];
        }
        else
        {
            history = preferencesHistoryString.split(",");
        }

        // use a linear layout manager
        listView = findViewById(R.id.history_list_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), mLayoutManager.getOrientation()));

        ListClickListener listener = new ListClickListener()
        {
            @Override
            public void itemClicked(int index)
            {
                Intent in = new Intent();
                // Returns the stored form rather than the display text, so the caller can rebuild
                // the tokens in standard form.
                in.putExtra(history_result_tag, history[index]);
                setResult(history_result_id, in);
                finish();
            }
        };

        String[] dataset = new String[history.length];
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < history.length; ++i)
        {
            String formula = history[i];
            builder.setLength(0);
            // Entries starting with \u001e hold tokens separated by \u001f, older entries hold single characters
            if (formula.startsWith(String.valueOf('\u001e')))
            {
                // The marker is stripped and the rest is split into standard tokens, which are
                // converted to current symbols; for example, an entry of three tokens becomes
                // their three display symbols joined by single spaces.
                String[] order = StringValues.standardToCurrent(formula.substring(1).split(String.valueOf('\u001f')));
                for (String token : order)
                {
                    builder.append(token);
                    builder.append(" ");
                }
                dataset[i] = builder.toString();
                // Drops the space appended after the last token.
                dataset[i] = dataset[i].substring(0, dataset[i].length() - 1);
            }
            else
            {
                for (char c : formula.toCharArray())
                {
                    // Old-style entries have one standard character per token, mapped to the
                    // current display symbols like the new style.
                    builder.append(StringValues.standardToCurrent(String.valueOf(c)));
                    builder.append(" ");
                }
                dataset[i] = builder.toString();
                dataset[i] = dataset[i].substring(0, dataset[i].length() - 1);
            }
        }

        adapter = new HistoryListAdapter(dataset, listener);
        listView.setAdapter(adapter);
    }

    /**
     * Prepends value to the stored history unless an identical entry already exists; in that case
     * nothing is written and the older copy keeps its place. When the history is empty, split
     * yields one empty piece, so the stored result ends with a comma, and the next split drops it
     * again.
     */
    public static void addValueToHistory(String value, Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(history_tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        String preferencesHistoryString = sharedPreferences.getString(history_tag, "");
        String[] oldHistory = preferencesHistoryString.split(",");
        for (int i = 0; i < oldHistory.length; ++i)
        {
            if (oldHistory[i].equals(value))
            {
                // If Value already exists in history, don't do anything
                return;
            }
        }

        String preferencesValue;
        // At or above the cap, the array is shifted right by one and the last slot is overwritten.
        // For example, with 32 stored entries, entries 0 to 30 move to 1 to 31, entry 31 is lost,
        // and value becomes entry 0, so the count stays at 32.
        if (oldHistory.length >= MAX_HISTORY_LENGTH)
        {
            String[] newHistory = new String[oldHistory.length];
            for (int i = newHistory.length - 2; i >= 0; --i)
            {
                newHistory[i + 1] = oldHistory[i];
            }

            newHistory[0] = value;
            preferencesValue = "";
            for (int i = 0; i < newHistory.length; ++i)
            {
                if (i < newHistory.length - 1)
                {
                    preferencesValue += newHistory[i] + ",";
                }
                else
                {
                    preferencesValue += newHistory[i];
                }
            }
        }
        else
        {
            preferencesValue = value + "," + preferencesHistoryString;
        }

        edit.putString(history_tag, preferencesValue);
        // commit writes synchronously, so the entry is stored before the caller continues.
        edit.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_clear_history)
        {
            // Clears the visible list, the in-memory array and the stored string together, so all
            // three stay in step.
            adapter.setDataset(new String[0]);
            adapter.notifyDataSetChanged();
            history = new String[0];
            SharedPreferences sharedPreferences = getSharedPreferences(history_tag, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(history_tag, "");
            edit.commit();
            return true;
        }

        if (id == R.id.home)
        {
            Intent in = new Intent();
            in.putExtra(history_result_tag, originalTokens.toArray());
            setResult(history_result_id, in);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
