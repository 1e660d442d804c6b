/*
 * Builds and shows a truth table for a formula that arrives as a list of tokens, and lets the user
 * share the table as a PNG image. onCreate parses the tokens and starts a worker thread. That
 * thread measures every column first, then builds the header row and one body row per variable
 * assignment, and hands each finished row to the UI thread to be added. The header and body tables
 * use the same width array, so their columns line up. Sharing is allowed only after the body has
 * been laid out. It draws both tables into one bitmap, writes it to share_images/image.png in
 * internal storage and offers it through the FileProvider in a chooser.
 */
package com.qualera.logiccalculator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.qualera.logiccalculator.logic.Formula;
import com.qualera.logiccalculator.logic.StringValues;
import com.qualera.logiccalculator.logic.SyntaxErrorException;
import com.qualera.logiccalculator.logic.Variable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TruthtableActivity extends AppCompatActivity {

    /**
     * Body of the table, holding one row per variable assignment; rows are added from the
     * generator thread through runOnUiThread.
     */
    TableLayout ttTable;
    /**
     * Header table holding the single title row; it is kept apart from the body so the two can be
     * drawn into separate bitmaps when sharing.
     */
    TableLayout ttTitle;
    /**
     * Both worker threads are kept so onBackPressed can interrupt them; shareThread stays null
     * until the first share.
     */
    Thread truthTableGenerator;
    Thread shareThread;
    Formula formula;
    ProgressBar progressBar;
    /**
     * Set by createTitleRow from formula.getVariables(); createTruthtable takes its own local copy
     * from the same call.
     */
    Variable[] variables;
    /**
     * Position of the highlighted part within the formula's token array, also set by
     * createTitleRow.
     */
    int resultIndex;
    /**
     * Becomes true once the body table reports a global layout; onOptionsItemSelected refuses to
     * share before that.
     */
    boolean completed;

    //initializing stuff
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truthtable);

        getSupportActionBar().setTitle(R.string.truth_table);

        ttTitle = findViewById(R.id.tt_title);
        ttTable = findViewById(R.id.tt_formula);
        progressBar = findViewById(R.id.tt_progress_bar);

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

        completed = false;

        //thread handling the generation of the truthtable
        truthTableGenerator = new Thread(() -> {
            // Widths must be known before any row is built, because every cell gets a fixed width
            // from this array; the header is built before the body so its row is queued to the UI
            // thread first.
            int[] columnWidths = calculateColumnWidths(formula);
            createTitleRow(formula, columnWidths);
            createTruthtable(formula, columnWidths);
            // Hides the progress bar once all rows have been queued, which can be before they are
            // drawn; the layout listener registered next is what finally enables sharing.
            runOnUiThread(() -> progressBar.setVisibility(View.INVISIBLE));
            //if the view has rendered it is finished generating and can be shared
            ttTable.getViewTreeObserver().addOnGlobalLayoutListener(() -> completed = true);
        });
        truthTableGenerator.start();
    }

    // creates the first row containing the names of all variables and the formula
    public void createTitleRow(Formula formula, int[] columnWidths) {
        // Reads variables, tokens and the result index from this.formula rather than the
        // parameter, and stores them in the fields.
        variables = this.formula.getVariables();
        TableRow titleRow = (TableRow) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tt_title_row, null);

        // creates a cell for each variable containing its name
        for (int i = 0; i < variables.length; i++) {

            // create cell
            TextView title = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_cell, null);
            // set text
            title.setText(Html.fromHtml("<b>" + variables[i].getToken() + "</b>"));
            // set width
            title.setWidth(columnWidths[i]);
            // add cell to row
            titleRow.addView(title);
        }

        // creates a separator cell
        TextView separator = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_cell, null);
        // The separator cell has no slot in columnWidths, so formula cells read their width at
        // variables.length + i, e.g. with two variables and five formula parts the formula cells
        // use widths 2 to 6.
        separator.setText(" ");
        titleRow.addView(separator);

        // gets the index of the higher order operation
        resultIndex = this.formula.getResultIndex(getApplicationContext());

        // get the parts of the formula as string
        String[] formulaParts = this.formula.toTokenArray(getApplicationContext());

        // create a cell for each part and add it to the row
        for (int i = 0; i < formulaParts.length; i++) {

            // create cell
            TextView formulaPart = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.formula_cell, null);
            // set text
            formulaPart.setText(formulaParts[i]);
            // color the cell red if it's the higher order operation and the entire formula gets evaluated as this
            if (i == resultIndex) {
                // Only the part at resultIndex is red, marking the operation whose value is the
                // value of the whole formula.
                formulaPart.setTextColor(Color.RED);
            }
            // set width
            formulaPart.setWidth(columnWidths[variables.length + i]);
            // add cell to row
            titleRow.addView(formulaPart);
        }
        // add row to table
        runOnUiThread(() -> ttTitle.addView(titleRow));
    }

    // creates all rows of the truth table
    public void createTruthtable(Formula formula, int[] columnWidths) {
        // get an inflater to create the views
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // variables stores the Variable Objects representing the variables
        Variable[] variables = formula.getVariables();

        // gets the index of the higher order operation
        int resultIndex = formula.getResultIndex(getApplicationContext());

        // resets the values of the variables
        for (Variable variable : variables) {
            // Starting with all variables false makes the first row the all-false assignment; the
            // counter at the end of the loop relies on this start to visit each combination once.
            variable.setValue(false);
        }

        // iterate over all possible combinations of variable's values
        for (int j = 0; j < 1 << variables.length; j++) {
            // create row
            TableRow ttRow = (TableRow) inflater.inflate(R.layout.tt_row, null);
            // gets all parts of the result formula
            String[] parts = formula.toResultArray(getApplicationContext());
            // creates a cell for each variable and sets its value
            for (int i = 0; i < variables.length; i++) {
                // create cell
                TextView entry = (TextView) inflater.inflate(R.layout.formula_cell, null, false);
                // set text
                entry.setText(Html.fromHtml("<b>" + (variables[i].evaluate()
                        ? StringValues.val_true
                        : StringValues.val_false) + "</b>"));
                // set width
                entry.setWidth(columnWidths[i]);
                // add cell to row
                ttRow.addView(entry);
            }

            // creates a separator cell
            TextView separator = (TextView) inflater.inflate(R.layout.formula_cell, null, false);
            // The separator keeps its default width, matching the unsized separator in the header
            // row.
            separator.setText(" ");
            ttRow.addView(separator);

            // creates cells for the result formula
            for (int i = 0; i < parts.length; i++) {
                // create cell
                TextView formulaPart = (TextView) inflater.inflate(R.layout.formula_cell, null, false);
                // sets text
                formulaPart.setText(parts[i]);
                // color the cell red if it's the higher order operation and the entire formula gets evaluated as this
                if (i == resultIndex) {
                    formulaPart.setTextColor(Color.RED);
                }
                // set width
                formulaPart.setWidth(columnWidths[variables.length + i]);
                // adds the cell to the row
                ttRow.addView(formulaPart);
            }
            // adds the row to the table
            runOnUiThread(() -> ttTable.addView(ttRow));

            // computes the new values of variables
            boolean nextBoolean = variables[variables.length - 1].evaluate();
            // Advances the assignment like a binary counter with the last variable as the lowest
            // bit: flip the last variable, and while the flipped value was true, carry into the
            // next variable to the left. With two variables the rows go FF, FT, TF, TT; after TT
            // both flip back to false, so the 1 << n rows cover every assignment once and leave
            // all variables false. The result parts are read at the top of each iteration, so they
            // match the assignment shown in that row.
            variables[variables.length - 1].setValue(!nextBoolean);
            for (int i = variables.length - 2; i >= 0 && nextBoolean; i--) {
                nextBoolean = variables[i].evaluate();
                variables[i].setValue(!nextBoolean);
            }
        }
    }

    // measures the width of every cell and returns a column of their maximum
    public int[] calculateColumnWidths(Formula formula) {
        // Every measurement inflates a fresh formula_cell, so padding and text size match the real
        // cells.
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // gets width of t and f
        int widthTruth = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                StringValues.val_true,
                false);
        int widthFalse = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                StringValues.val_false,
                false);
        // Variable cells show bold true/false values, so their columns are sized against bold
        // widths; formula cells show plain values.
        int boldWidthTruth = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                "<b>" + StringValues.val_true + "</b>",
                true);
        int boldWidthFalse = getWidthOf(
                (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                "<b>" + StringValues.val_false + "</b>",
                true);

        // Array layout: first one slot per variable, then one per formula part; the separator gets
        // no slot.
        Variable[] variables = formula.getVariables();
        // gets all parts of the formula
        String[] formulaParts = formula.toTokenArray(getApplicationContext());

        // width of one column in the table
        int[] columnWidths = new int[variables.length + formulaParts.length];

        //row with variables
        for (int i = 0; i < variables.length; i++) {
            // get the width of the variable
            int thisColumn = getWidthOf(
                    (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                    "<b>" + variables[i].getToken() + "</b>",
                    true);
            // get the highest value of the previous calculations
            thisColumn = Math.max(thisColumn, boldWidthFalse);
            // A variable column takes the widest of its bold name and both bold values, e.g. name
            // 30 px, bold true 24 px, bold false 22 px gives 30 px.
            thisColumn = Math.max(thisColumn, boldWidthTruth);

            columnWidths[i] = thisColumn;
        }

        //formula row
        // finds maximum of the width of the parts
        for (int i = 0; i < formulaParts.length; i++) {
            // measure part
            int thisColumn = getWidthOf(
                    (TextView) inflater.inflate(R.layout.formula_cell, null, false),
                    formulaParts[i],
                    false);

            // don't inflate the cells containing the brackets
            if (formulaParts[i].equals(StringValues.bracket_close) || formulaParts[i].equals(StringValues.bracket_open)) {
                // Bracket columns are sized only by the bracket text and are not widened to fit a
                // truth value.
                columnWidths[variables.length + i] = thisColumn;

            } else {

                // get the highest value of the previous calculations
                thisColumn = Math.max(thisColumn, widthFalse);
                // Other parts are widened to fit either plain value, so a short operator column
                // still has room for a true or false entry.
                thisColumn = Math.max(thisColumn, widthTruth);

                columnWidths[variables.length + i] = thisColumn;
            }
        }
        return columnWidths;
    }

    // helper function to measure the width of a cell
    private int getWidthOf(TextView view, String value, boolean html) {
        // With html set, the value goes through Html.fromHtml, so the bold tags change the
        // measured glyphs instead of being counted as text.
        if (html) {
            view.setText(Html.fromHtml(value));
        } else {
            view.setText(value);
        }
        // UNSPECIFIED sets no limit, so the measured width is the width the text needs, including
        // the cell's padding.
        view.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    // interrupts both worker threads when the back button is pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        truthTableGenerator.interrupt();
        // shareThread is null until the user has shared at least once.
        if (shareThread != null) {
            shareThread.interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_truthtable, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // when one of the action bar buttons is selected
        if (item.getItemId() == R.id.action_share) {

            // The bitmaps are drawn from measured sizes, so sharing waits until the body table has
            // been laid out at least once.
            if (completed) {
                //creates and starts a new worker thread handling the sharing
                shareThread = new Thread(
                        () -> {
                            // show progress bar
                            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

                            // concatenate the two parts of the table into one bitmap
                            Bitmap ttBitmap = appendBitmaps(
                                    getBitmapFromView(ttTitle),
                                    getBitmapFromView(ttTable)
                            );

                            // save the bitmap
                            saveImage(ttBitmap);

                            // hide progress bar
                            runOnUiThread(() -> progressBar.setVisibility(View.INVISIBLE));

                            // send the file
                            sendFile(getApplicationContext());
                        }
                );
                shareThread.start();
            } else {
                // Before completion only a toast is shown and no thread is started.
                Toast.makeText(getApplicationContext(), R.string.error_not_complete, Toast.LENGTH_LONG).show();
            }
            return true;
        } else {
            // as this activity consists of only one "page" the up function behaves the same as back
            onBackPressed();
            // Any other item, including the up arrow, goes through onBackPressed, so the worker
            // threads are interrupted the same way.
            return true;
        }
    }

    // sends the file "image.png" that needs to be on internal storage using the fileprovider
    public static void sendFile(Context context) {
        // Takes no Uri; it rebuilds the share_images/image.png path that saveImage writes, so
        // saveImage must have finished before this runs.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/png");

        //create File object
        String path = context.getFilesDir() + File.separator + "share_images";
        File newFile = new File(path + File.separator + "image.png");

        // get Uri using the file provider
        Uri contentUri = FileProvider.getUriForFile(context, "com.qualera.logiccalculator.fileprovider", newFile);

        // add uri to intent
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        //add permissions
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //create chooser, so it has always a title
        Intent chooser = Intent.createChooser(sendIntent, context.getResources().getText(R.string.share_as_image));
        // The context may be the application's, which starts activities only in a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Provide read access on older API versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On API 19 and below, read access is granted explicitly to every package that can
            // handle the send; revokeFileReadPermission takes these grants back later.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // show chooser
        if (chooser.resolveActivity(context.getPackageManager()) != null) {
            // The chooser is started only if some activity resolves it; an AndroidRuntimeException
            // from startActivity becomes a toast instead of a crash.
            try {
                context.startActivity(chooser);
            } catch (AndroidRuntimeException e) {
                // sendFile runs on the share worker, which has no Looper, so the toast is shown
                // from the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, R.string.error_share_tt, Toast.LENGTH_LONG).show());
            }
        }
    }

    // gets a bitmap from a view
    public static Bitmap getBitmapFromView(View view) {
        // Uses the measured size, so the view must already have been measured; the bitmap starts
        // transparent and receives the view's own drawing.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    // puts two bitmaps on top of one another creating one bitmap containing both
    public static Bitmap appendBitmaps(Bitmap a, Bitmap b) {
        // Width is the wider of the two bitmaps, and the height leaves a band of 10% of a's height
        // between them. For example, a at 100 px and b at 500 px gives 610 px: the title covers 0
        // to 100, the band 100 to 110, and the body starts at 110.
        Bitmap c = Bitmap.createBitmap(
                Math.max(a.getWidth(),b.getWidth()),
                (int)(1.1f * a.getHeight()) + b.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        // create a rectangle to show which part is the title
        Paint paint = new Paint();
        paint.setStrokeWidth(0);
        // Translucent black with alpha 0x22, drawn as a light grey band over the white background.
        paint.setColor(0x22000000);

        Canvas combinedCanvas = new Canvas(c);
        // Transparent areas of the views come out white in the PNG, because the background is
        // filled before anything is drawn.
        combinedCanvas.drawColor(Color.WHITE); //can set any background
        combinedCanvas.drawBitmap(a, 0f, 0f, null);
        // draws the rectangle (defines which part belongs to the title)
        combinedCanvas.drawRect(0f, a.getHeight(), Math.max(a.getWidth(),b.getWidth()), 1.1f * a.getHeight(), paint);
        combinedCanvas.drawBitmap(b, 0f, 1.1f * a.getHeight(), null);
        return c;
    }

    // saves the bitmap as image.png in internal storage and returns its Uri
    private Uri saveImage(Bitmap image) {
        // Returns null if writing fails; the IOException is only logged.
        Uri bmpUri = null;
        File path = new File(getFilesDir(), "share_images");

        try {

            // create directory if necessary
            path.mkdirs();

            // creates and opens file
            File file = new File(path, "image.png");
            // createNewFile leaves an existing file in place, and the stream below truncates it,
            // so each share overwrites the previous image.
            file.createNewFile();

            //writes the bitmap to the file
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value is ignored for this format.
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

            // gets the Uri using the FileProvider
            bmpUri = FileProvider.getUriForFile(getApplicationContext(), "com.qualera.logiccalculator.fileprovider", file);

        } catch (IOException e){
            Log.d("LogicCalculator", "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return bmpUri;
    }

    /**
     * Counterpart to the explicit grants in sendFile: on API 19 and below it revokes read access
     * to the same Uri from every package.
     */
    public static void revokeFileReadPermission(Context context) {
        // revoke the read access on older API versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            String path = context.getFilesDir() + File.separator + "share_images";
            File newFile = new File(path + File.separator + "image.png");
            Uri contentUri = FileProvider.getUriForFile(context, "com.qualera.logiccalculator.fileprovider", newFile);
            context.revokeUriPermission(contentUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    //revokes permissions when onDestroy() gets called
    @Override
    protected void onDestroy() {
        super.onDestroy();
        revokeFileReadPermission(getApplicationContext());
    }

    //revokes permissions when onResume gets called
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the explicit grants are withdrawn once the user returns from
        // the share target.
        revokeFileReadPermission(getApplicationContext());
    }
}
