/*
 * Routes a PreferenceActivity's view inflation, lifecycle steps, content and title through one
 * AppCompatDelegate, so a preference screen can show the support action bar. Every override
 * reaches the delegate through getDelegate, which makes it on first use.
 */
package com.qualera.logiccalculator;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * PreferenceActivity with the support action bar, through an AppCompatDelegate that gets the
 * activity's lifecycle and content calls.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
    /**
     * Made lazily by getDelegate and kept for the activity's life, so every override talks to the
     * same delegate.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory and the delegate's onCreate come before super.onCreate, so the delegate
        // is ready before the activity inflates any view.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Unlike onCreate, these steps let the framework run first and then forward to the
        // delegate.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The layout goes into the delegate's decor, which holds the support action bar, instead
        // of the plain PreferenceActivity window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title in step with the activity's own title.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            // No callback is passed, so the delegate gets none from this activity.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
