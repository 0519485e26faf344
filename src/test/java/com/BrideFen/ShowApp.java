/*
 * Shows the app as a user would first see it. It builds a Host, starts StationList, prints each
 * row of the start screen and renders the screen to a PNG. When the tap system property equals a
 * row's text, it clicks that row and starts the activity the click asked for, using that intent.
 * It then lets the Host run the services that screen started and lets two seconds pass. Finally it
 * prints the opened list's track titles and AudioService's state and now-playing text, and renders
 * that screen too.
 */
package com.BrideFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its start screen, prints the rows it lists and writes target/StationList.png.
 * With -Dtap=ROW it then taps that row and prints and draws the screen it opens, with the station
 * stand-in serving its streams.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

    @Test
    public void show() throws Exception {
        Host host = new Host();
        StationList start = Robolectric.setupActivity(StationList.class);
        ListView list = start.getListView();
        System.out.println("Start screen rows:");
        String tap = System.getProperty("tap");
        // Stays -1 when tap is unset or matches no row, and then the second screen is skipped.
        int tapped = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            // If several rows match the text, the last of them is the one tapped.
            if (list.getAdapter().getItem(i).equals(tap)) {
                tapped = i;
            }
        }
        draw(start);
        if (tapped >= 0) {
            shadowOf(list).performItemClick(tapped);
            Intent next = shadowOf(start).getNextStartedActivity();
            System.out.println("Tapped " + tap + ": " + next);
            // A click that starts no activity, or an intent with no component, ends the run after
            // the intent has been printed.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity opened = Robolectric.buildActivity(screen, next).setup().get();
                // Run before and after the two-second idle: first to handle the services the
                // screen started, then to handle anything started while that time passed.
                host.run();
                ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
                host.run();
                if (opened instanceof android.app.ListActivity) {
                    ListView rows = ((android.app.ListActivity) opened).getListView();
                    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                        // Each row of the opened list is taken as an AudioItem, and a row of any
                        // other type throws ClassCastException.
                        System.out.println("  " + ((AudioItem) rows.getAdapter().getItem(i)).getTitle());
                    }
                }
                System.out.println("Player: " + host.audioService.getState() + " "
                        + host.audioService.getNowPlayingText());
                draw(opened);
            }
        }
    }

    private static void draw(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window is laid out at a fixed 480 by 800, so the picture doesn't depend on the size
        // of the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into target under the working directory and is named after the activity
        // class, so each run overwrites it; FileOutputStream fails if that directory is missing.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }
}
