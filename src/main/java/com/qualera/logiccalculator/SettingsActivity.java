/*
 * Preference screen where the user sets the strings used for the operators, brackets and truth
 * values. One shared listener makes each preference's summary mirror its stored value. A reset
 * entry asks for confirmation and then writes every default back. Leaving the screen reloads
 * StringValues, so other screens pick up the new strings.
 */
package com.qualera.logiccalculator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.qualera.logiccalculator.logic.StringValues;

public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * Shows the new value as the summary and returns true, so the preference stores the change.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            preference.setSummary(value.toString());
            return true;
        }
    };

    /**
     * Masks out the screen-size bits of the layout; xlarge and larger count, and onIsMultiPane
     * uses the answer.
     */
    private static boolean isXLargeTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Attaches the listener and calls it once with the stored string, or an empty string if none
     * is stored, so summaries are filled when the screen opens rather than only after the first
     * edit.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupActionBar();
        addPreferencesFromResource(R.xml.preferences);

        // Each string resource serves both as a preference key and, in the reset below, as that
        // preference's default value; the preferences array is filled in the same order, so index
        // j matches keys[j].
        String[] keys =
        {
            getString(R.string.and),
            getString(R.string.or),
            getString(R.string.not),
            getString(R.string.not),
            getString(R.string.imp),
            getString(R.string.xor),
            getString(R.string.equ),
            getString(R.string.bracket_open),
            getString(R.string.bracket_close),
            getString(R.string.r_true),
            getString(R.string.r_false)
        };

        final Preference[] preferences = new Preference[keys.length];

        int i = 0;
        for (String key : keys)
        {
            preferences[i] = findPreference(key);
            bindPreferenceSummaryToValue(preferences[i]);
            ++i;
        }

        Preference reset = findPreference(getString(R.string.reset_to_default));
        // On confirmation, every bound preference is set back to its key string and its summary is
        // updated to match; apply writes the edits asynchronously.
        reset.setOnPreferenceClickListener(preference ->
        {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.reset_to_default))
                    .setMessage(getString(R.string.reset_to_default_confirmation))
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Context context = getApplicationContext();
                            SharedPreferences.Editor edits = PreferenceManager
                                    .getDefaultSharedPreferences(context)
                                    .edit();

                            for (int j = 0; j < preferences.length; ++j)
                            {
                                edits.putString(preferences[j].getKey(),
                                        keys[j]);
                                preferences[j].setSummary(keys[j]);
                            }

                            edits.apply();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return true;
        });
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * For the up arrow, the superclass gets the first chance, and NavUtils navigates to the parent
     * only if the superclass declined.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            if (!super.onMenuItemSelected(featureId, item))
            {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Reloads the StringValues maps from the saved preferences, so MainActivity's onResume
        // redraws tokens and buttons with any new strings.
        StringValues.initMaps(this.getApplicationContext());
    }

    @Override
    public boolean onIsMultiPane()
    {
        return isXLargeTablet(this);
    }
}
