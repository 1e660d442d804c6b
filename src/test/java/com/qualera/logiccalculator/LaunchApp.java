/*
 * Starts whichever activity the package's launcher intent names, loading its class by name from
 * the intent's component, and prints its title and the input and key labels found by walking its
 * view tree. It asserts nothing, so it passes whenever that activity can be set up.
 */
package com.qualera.logiccalculator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in its host as Android's launcher would, through the manifest's
 * MAIN/LAUNCHER intent, and prints what the screen shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    @Test
    public void launch() throws Exception
    {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // Unchecked cast: a class that does not extend Activity would only fail once it is used
        // below.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so the printed views are
        // those of a shown screen.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first. Edit fields and buttons are printed and not descended into,
     * other groups are searched, and any other view is skipped.
     */
    private static void print(View view)
    {
        if (view instanceof EditText)
        {
            System.out.println("Input: [" + ((EditText) view).getText() + "]");
        }
        else if (view instanceof Button)
        {
            System.out.println("Key: " + ((Button) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
