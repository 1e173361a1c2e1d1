package se.renvivex.qoe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app: opens the launcher screen on its host, Robolectric, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host.app();
        ActivityController<QoeActivity> screen = Robolectric.buildActivity(QoeActivity.class).setup();
        // The radio's first readings reach Tele's listener once it runs; the screen shows them when it is back.
        Host.signal(18);
        QoeActivity activity = screen.pause().resume().get();
        print((ViewGroup) activity.findViewById(android.R.id.content));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) System.out.println("| " + ((TextView) child).getText());
            else if (child instanceof ViewGroup) print((ViewGroup) child);
        }
    }
}
