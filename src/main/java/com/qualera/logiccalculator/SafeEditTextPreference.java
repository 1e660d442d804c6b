/*
 * EditTextPreference that passes all four constructors through unchanged and alters only what
 * happens when its dialog closes.
 */
package com.qualera.logiccalculator;

import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

public class SafeEditTextPreference extends EditTextPreference
{
    /**
     * The four-argument superclass constructor exists only from API 21, hence the annotation; the
     * other three constructors work on every level.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SafeEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SafeEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SafeEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SafeEditTextPreference(Context context)
    {
        super(context);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // The value is kept only on OK with a non-empty field, so clearing it and pressing OK
        // leaves the old value.
        super.onDialogClosed(positiveResult && this.getEditText().getText().toString().length() > 0);
    }
}
