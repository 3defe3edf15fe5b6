/*
 * Starts LoginActivity against the portal stub and prints the toolbar title and the visible text
 * of its window to standard output. If a EULA dialog fragment is present, its window is printed
 * after it.
 */
package com.talvezo.surfox;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvezo.surfox.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the portal stand-in is up and MainActivity.baseURL points at it, the
 * app starts from its manifest (SurfoxApp, then the launcher) and the first screen is printed.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Portal stand-in: " + portal.getBaseUrl());
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ==");
        print(activity.getWindow().getDecorView());
        // Null when the activity added no fragment under this tag, in which case only the main
        // window is printed.
        android.app.DialogFragment eula = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("EULA");
        if (eula != null) {
            System.out.println("== Dialog ==");
            print(eula.getDialog().getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets; with no hint this reads "[null]", and such
            // views are not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view.getContentDescription() != null) {
            // Views that are not text views are printed only when they carry a content
            // description.
            System.out.println(view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        // Children are walked depth-first in layout order, so the output follows the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
