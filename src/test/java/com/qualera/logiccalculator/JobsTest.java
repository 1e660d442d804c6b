/*
 * Drives the app as a user would under Robolectric: each test starts MainActivity from the
 * package's launcher intent, clicks keys by view id with press, and moves into the next screen
 * with follow, which builds whatever activity the last action started. The shared fields hold the
 * application, the main controller, its current activity and the input field. A test that
 * recreates the main activity must fetch activity and input again. Toasts, dialogs, started
 * intents and stored preferences are read back through Robolectric shadows. The main looper is
 * idled after work that a dialog or a worker thread posts to it.
 */
package com.qualera.logiccalculator;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job of the app, started from the launcher intent and driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    private Application app;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private EditText input;

    /**
     * Runs before every test, so each test starts on a freshly set up MainActivity in the resumed
     * state, with no earlier activity's state kept in the fields.
     */
    @Before
    public void startFromLauncher()
    {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry names another class, instead of every test
        // driving the wrong screen.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = main.get();
        input = activity.findViewById(R.id.main_input);
    }

    /**
     * Clicks in the given order; an id not in the current layout makes findViewById return null
     * and the test stops with a NullPointerException.
     */
    private void press(int... ids)
    {
        for (int id : ids)
        {
            activity.findViewById(id).performClick();
        }
    }

    /** Starts the activity that the last click or menu item started, as Android would. */
    private <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type)
    {
        // Reads the oldest intent started from the given activity and checks that it targets the
        // expected class before building that activity from it with setup.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * The cell is the row's child index; a child that is not a TextView fails with a
     * ClassCastException.
     */
    private static String text(ViewGroup row, int cell)
    {
        return ((TextView) row.getChildAt(cell)).getText().toString();
    }

    @Test
    public void startShowsEditorWithKeysActionBarAndMenu()
    {
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("P", ((Button) activity.findViewById(R.id.btn_main_var_p)).getText().toString());
        assertEquals("∧", ((Button) activity.findViewById(R.id.btn_main_op_and)).getText().toString());
        // A RoboMenu lets the options menu be inflated and queried without a real window menu.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Info", menu.findItem(R.id.action_info).getTitle().toString());
        assertEquals("History", menu.findItem(R.id.action_history).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void editInsertsAtCursorPicksCustomVariableDeletesClearsAndSurvivesRecreation()
    {
        // Three presses give "P ∧ Q", so each key adds its token with separating spaces.
        press(R.id.btn_main_var_p, R.id.btn_main_op_and, R.id.btn_main_var_q);
        assertEquals("P ∧ Q", input.getText().toString());
        // The cursor sits just after "P" at index 1. The "¬" lands there rather than at the end,
        // so keys insert at the cursor.
        input.setSelection(1);
        press(R.id.btn_main_op_not);
        assertEquals("P ¬ ∧ Q", input.getText().toString());
        // Backspace removes the whole "¬" token with its space. The cursor ends at 2, the start of
        // "∧".
        press(R.id.btn_main_backspace);
        assertEquals("P ∧ Q", input.getText().toString());
        assertEquals(2, input.getSelectionStart());

        // The cursor goes back to the end before more keys are pressed.
        input.setSelection(input.getText().length());
        // A device gives the input the window's first focus; the host's activity leaves it unset.
        shadowOf(activity).setCurrentFocus(input);
        // The custom variable key opens a dialog with a NumberPicker instead of inserting a token
        // directly.
        press(R.id.btn_main_op_or, R.id.btn_main_var_custom);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // The test expects value 23 to insert "X".
        picker.setValue(23);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work that the positive button posted to the main looper run before the input is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("P ∧ Q ∨ X", input.getText().toString());

        // An inner cursor position is set before recreate so the check proves that both text and
        // selection come back from saved state.
        input.setSelection(5);
        // Recreate destroys and rebuilds the activity, so the old activity and input references go
        // stale and are fetched again below.
        main.recreate();
        activity = main.get();
        input = activity.findViewById(R.id.main_input);
        assertEquals("P ∧ Q ∨ X", input.getText().toString());
        assertEquals(5, input.getSelectionStart());

        press(R.id.btn_main_clear_everything);
        assertEquals("", input.getText().toString());
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, including the root
     * itself, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void checkRefusesInvalidAndEmptyAndStoresValid()
    {
        // With an empty input, the variables key shows the invalid-symbol toast and starts no
        // activity.
        press(R.id.btn_main_variables);
        assertEquals(app.getString(R.string.error_not_valid_symbol), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "P ∧ ∨ Q" has two operators in a row, so the truth table key is refused as well.
        press(R.id.btn_main_var_p, R.id.btn_main_op_and, R.id.btn_main_op_or, R.id.btn_main_var_q);
        press(R.id.btn_main_truthtable);
        assertEquals(app.getString(R.string.error_not_valid_symbol), ShadowToast.getTextOfLatestToast());
        // The refusal also marks the error in the input: exactly one opaque red span covers just
        // the offending "∨".
        Spanned shown = (Spanned) input.getText();
        ForegroundColorSpan[] red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
        assertEquals("∨", shown.subSequence(shown.getSpanStart(red[0]), shown.getSpanEnd(red[0])).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        press(R.id.btn_main_clear_everything, R.id.btn_main_var_p, R.id.btn_main_variables);
        follow(activity, VariablesActivity.class);
        assertEquals("\u001eP,", app.getSharedPreferences(HistoryActivity.history_tag, 0).getString(HistoryActivity.history_tag, null));
    }

    @Test
    public void variablesSwitchRecomputesResults()
    {
        // Opens the variables screen for "P ∧ Q".
        press(R.id.btn_main_var_p, R.id.btn_main_op_and, R.id.btn_main_var_q, R.id.btn_main_variables);
        VariablesActivity variables = follow(activity, VariablesActivity.class).get();
        TableLayout formula = variables.findViewById(R.id.var_formula);
        // Row 0 of the formula table holds the tokens and row 1 their values. With every switch
        // off, the main operator "∧" at column 1 is red and shows 0.
        TableRow tokens = (TableRow) formula.getChildAt(0);
        TableRow results = (TableRow) formula.getChildAt(1);
        assertEquals("∧", text(tokens, 1));
        assertEquals(0xFFFF0000, ((TextView) tokens.getChildAt(1)).getCurrentTextColor());
        assertEquals("0", text(results, 1));

        TableLayout switches = variables.findViewById(R.id.var_variables);
        // Row 1 of the switch table holds one switch per variable, P first and then Q. Setting P
        // alone gives "1 0 0", and setting Q too gives "1 1 1". The results change without any
        // further call, so each switch change recomputes the table.
        TableRow row = (TableRow) switches.getChildAt(1);
        assertEquals(2, row.getChildCount());
        ((Switch) row.getChildAt(0)).setChecked(true);
        assertEquals("1 0 0", text(results, 0) + " " + text(results, 1) + " " + text(results, 2));
        ((Switch) row.getChildAt(1)).setChecked(true);
        assertEquals("1 1 1", text(results, 0) + " " + text(results, 1) + " " + text(results, 2));

        // Setting up the activity with tokens that do not parse leaves it finishing.
        assertTrue(Robolectric.buildActivity(VariablesActivity.class, unparsable(VariablesActivity.class)).setup().get().isFinishing());
    }

    /** An intent whose tokens fail to parse: an operator without its right side. */
    private Intent unparsable(Class<? extends Activity> type)
    {
        // Writes the token list straight into the extra the screens read, skipping the editor's
        // own checks.
        return new Intent(app, type).putStringArrayListExtra("formula_tokens", new ArrayList<>(Arrays.asList("P", "∧")));
    }

    /**
     * Builds "P → Q" and opens the truth table. The generator thread is joined before the looper
     * is idled, so the rows that the thread posts to the main looper are all there when the test
     * reads them.
     */
    private TruthtableActivity openTruthTable() throws InterruptedException
    {
        press(R.id.btn_main_var_p, R.id.btn_main_op_implication, R.id.btn_main_var_q, R.id.btn_main_truthtable);
        TruthtableActivity table = follow(activity, TruthtableActivity.class).get();
        table.truthTableGenerator.join();
        shadowOf(table.getMainLooper()).idle();
        return table;
    }

    @Test
    public void truthTableListsEveryAssignmentAllFalseFirst() throws InterruptedException
    {
        // In the title row, columns 0 and 1 hold the variables and column 4 holds the main
        // operator "→", which is red.
        TruthtableActivity table = openTruthTable();
        TableRow title = (TableRow) ((TableLayout) table.findViewById(R.id.tt_title)).getChildAt(0);
        assertEquals("P Q →", text(title, 0) + " " + text(title, 1) + " " + text(title, 4));
        assertEquals(0xFFFF0000, ((TextView) title.getChildAt(4)).getCurrentTextColor());

        TableLayout body = table.findViewById(R.id.tt_formula);
        // Two variables give 2² = 4 rows, ordered 00, 01, 10, 11. The implication is 0 only at
        // P=1, Q=0.
        assertEquals(4, body.getChildCount());
        String[] expected = {"0 0 1", "0 1 1", "1 0 0", "1 1 1"};
        for (int i = 0; i < 4; ++i)
        {
            TableRow row = (TableRow) body.getChildAt(i);
            assertEquals(expected[i], text(row, 0) + " " + text(row, 1) + " " + text(row, 4));
        }
        // Once all rows are in, the progress bar is hidden.
        assertEquals(View.INVISIBLE, table.findViewById(R.id.tt_progress_bar).getVisibility());

        // For tokens that fail to parse, the activity finishes and no generator thread is made.
        table = Robolectric.buildActivity(TruthtableActivity.class, unparsable(TruthtableActivity.class)).setup().get();
        assertTrue(table.isFinishing());
        assertNull(table.truthTableGenerator);
    }

    @Test
    public void shareWaitsForLayoutThenOffersPngThroughFileProvider() throws InterruptedException
    {
        // Forcing completed to false mimics a table that has not finished its layout. Share then
        // only shows a toast and starts no shareThread.
        TruthtableActivity table = openTruthTable();
        table.completed = false;
        assertTrue(table.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        assertEquals(app.getString(R.string.error_not_complete), ShadowToast.getTextOfLatestToast());
        assertNull(table.shareThread);

        // The system's chooser, which a device has and the host does not.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        // Registers a chooser activity with the shadow package manager so that an ACTION_CHOOSER
        // intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        // A new layout pass, run by idling the looper, sets completed back to true.
        table.findViewById(R.id.tt_formula).requestLayout();
        shadowOf(table.getMainLooper()).idle();
        assertTrue(table.completed);
        table.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The share work runs on shareThread. Joining it and then idling the looper lets anything
        // it posted to the main thread run before the checks.
        table.shareThread.join();
        shadowOf(table.getMainLooper()).idle();

        // The image is read back from the PNG written under the app's files directory at
        // share_images/image.png.
        File png = new File(app.getFilesDir(), "share_images/image.png");
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        View title = table.findViewById(R.id.tt_title);
        View body = table.findViewById(R.id.tt_formula);
        // The width is the wider of title and body, and the height is 1.1 times the title's
        // height, cut to an int, plus the body's height. A 100-pixel title and a 400-pixel body
        // give 110 + 400 = 510.
        assertEquals(Math.max(title.getMeasuredWidth(), body.getMeasuredWidth()), image.getWidth());
        assertEquals((int) (1.1f * title.getMeasuredHeight()) + body.getMeasuredHeight(), image.getHeight());

        // The chooser is looked up on the application's shadow, not the activity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // Started from the application context, the chooser needs a task of its own.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The wrapped send intent carries a content URI from the app's FileProvider authority that
        // points at the same shared image path.
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.qualera.logiccalculator.fileprovider/share_images/image.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A chooser that fails to start is reported by a toast, though sendFile runs on the worker.
        ContextWrapper refusing = new ContextWrapper(app)
        {
            @Override
            public void startActivity(Intent intent)
            {
                throw new AndroidRuntimeException("refused");
            }
        };
        // A one-element array, because the handler lambda can only capture effectively final
        // variables. It stays null if the thread ends without an uncaught exception.
        Throwable[] crash = new Throwable[1];
        // Calls sendFile on a plain thread with a context whose startActivity throws. No uncaught
        // exception should escape, and the toast only appears after the main looper idles, so the
        // report is posted to the main thread.
        Thread share = new Thread(() -> TruthtableActivity.sendFile(refusing));
        share.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        share.start();
        share.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(crash[0]);
        assertEquals(app.getString(R.string.error_share_tt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsNewestFirstLoadsPickAndClears()
    {
        // The input is not cleared between the two variables presses, so history gets "P" first
        // and then "P ∧ Q".
        press(R.id.btn_main_var_p, R.id.btn_main_variables);
        press(R.id.btn_main_op_and, R.id.btn_main_var_q, R.id.btn_main_variables);
        press(R.id.btn_main_clear_everything);

        // History is opened for a result. Its reply is handed back to the main activity later with
        // receiveResult.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, open).setup();
        RecyclerView list = history.get().findViewById(R.id.history_list_view);
        // RecyclerView makes its child rows only in a layout pass, so the list is measured and
        // laid out at 1000×1000 before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        // The newest entry is child 0.
        assertEquals("P ∧ Q", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("P", ((TextView) list.getChildAt(1)).getText().toString());

        // Clicking a row finishes history with a result, and delivering that result to main loads
        // the formula into the input.
        list.getChildAt(0).performClick();
        assertTrue(history.get().isFinishing());
        shadowOf(activity).receiveResult(open, shadowOf(history.get()).getResultCode(),
                shadowOf(history.get()).getResultIntent());
        assertEquals("P ∧ Q", input.getText().toString());

        // A fresh HistoryActivity from the same intent. Clearing empties the adapter and stores an
        // empty string, not a missing key.
        history = Robolectric.buildActivity(HistoryActivity.class, open).setup();
        history.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
        assertEquals(0, ((RecyclerView) history.get().findViewById(R.id.history_list_view)).getAdapter().getItemCount());
        assertEquals("", app.getSharedPreferences(HistoryActivity.history_tag, 0).getString(HistoryActivity.history_tag, null));
    }

    @Test
    public void infoOpensAndGoesBack()
    {
        // Info opens from the menu, and the home item finishes it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        InfoActivity info = follow(activity, InfoActivity.class).get();
        assertEquals("Info", info.getSupportActionBar().getTitle().toString());
        info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(info.isFinishing());
    }

    @Test
    public void settingsChangeSymbolRefuseEmptyAndReset()
    {
        press(R.id.btn_main_var_p, R.id.btn_main_op_and, R.id.btn_main_var_q);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Main is paused while settings is in front. Resuming it later is what applies the changed
        // symbols.
        main.pause();
        ActivityController<SettingsActivity> settings = follow(activity, SettingsActivity.class);
        SettingsActivity screen = settings.get();
        assertEquals("∧", screen.findPreference("∧").getSummary().toString());

        // "&" replaces "∧". An empty value for "∨" is refused, so "∨" stays stored. The negative
        // button for "¬" throws away the typed "!".
        editPreference(screen, "∧", "&", DialogInterface.BUTTON_POSITIVE);
        editPreference(screen, "∨", "", DialogInterface.BUTTON_POSITIVE);
        editPreference(screen, "¬", "!", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("¬", PreferenceManager.getDefaultSharedPreferences(app).getString("¬", null));
        assertEquals("&", screen.findPreference("∧").getSummary().toString());
        assertEquals("∨", PreferenceManager.getDefaultSharedPreferences(app).getString("∨", null));
        // After settings stops and main resumes, the key label and the text already in the input
        // both show "&", and new presses insert "&".
        settings.pause().stop();
        main.resume();
        assertEquals("&", ((Button) activity.findViewById(R.id.btn_main_op_and)).getText().toString());
        assertEquals("P & Q", input.getText().toString());
        press(R.id.btn_main_op_and);
        assertEquals("P & Q &", input.getText().toString());

        main.pause();
        settings.resume();
        ListView list = screen.findViewById(android.R.id.list);
        // The list's last item, confirmed with the positive button, sets "∧" back to its default.
        shadowOf(list).performItemClick(list.getCount() - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("∧", PreferenceManager.getDefaultSharedPreferences(app).getString("∧", null));
        assertEquals("∧", screen.findPreference("∧").getSummary().toString());

        // Home from settings is handled through onMenuItemSelected, and the declared parent
        // activity is MainActivity.
        assertNotNull(screen.getSupportActionBar());
        assertTrue(screen.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(screen));
        settings.pause();
        main.resume();
        assertEquals("∧", ((Button) activity.findViewById(R.id.btn_main_op_and)).getText().toString());
        // Back on main, the earlier "&" in the input is shown as "∧" again.
        assertEquals("P ∧ Q ∧", input.getText().toString());
    }

    /** Opens a symbol's dialog from the settings list, types the value and presses the button. */
    private static void editPreference(SettingsActivity screen, String key, String value, int button)
    {
        // Walks the list's positions until the item there is the very preference object for the
        // key, compared by identity.
        ListView list = screen.findViewById(android.R.id.list);
        int position = 0;
        while (list.getItemAtPosition(position) != screen.findPreference(key))
        {
            ++position;
        }
        shadowOf(list).performItemClick(position);
        // Preference dialogs are framework AlertDialogs, so they come from ShadowAlertDialog
        // rather than the support AlertDialog used on the main screen.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(button).performClick();
        // Idles so the saved value and summary are in place before the caller checks them.
        shadowOf(screen.getMainLooper()).idle();
    }
}
