/*
 * Opens QoeActivity on a prepared device with signal level 18 and prints every text in its layout.
 * It walks nested view groups depth first and prints one "| " line per text.
 */
package se.renvivex.qoe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: opens the launcher screen on its host, Robolectric, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host.app();
        QoeActivity activity = Host.screenWithSignal(18);
        print((ViewGroup) activity.findViewById(android.R.id.content));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only TextViews print, buttons included since they extend TextView; other leaf views
            // are skipped.
            if (child instanceof TextView) System.out.println("| " + ((TextView) child).getText());
            else if (child instanceof ViewGroup) print((ViewGroup) child);
        }
    }
}
