/*
 * Builds MainActivity under Robolectric, then walks its content view tree depth-first and prints
 * each view's class, visibility and any text, followed by the URL its webView last loaded.
 */
package com.pelrezo.portal;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its screen holds: mvn -q test -Dtest=StartApp
 * (the plain test run skips this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() runs the activity through its lifecycle to the resumed state, and visible()
        // shows its window, so the printed tree reflects the running screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        System.out.println("Started " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Any visibility other than VISIBLE or GONE is printed as invisible.
        String shown = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + view.getClass().getSimpleName() + " (" + shown + ")" + text);
        if (view instanceof ViewGroup) {
            // Each level adds two spaces, so a direct child of the content root prints with four.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
