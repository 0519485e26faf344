/*
 * Holds a static record of the screen in front, updated from each screen's lifecycle callbacks.
 * current is the last activity created, started or resumed, and resumed is true only between its
 * onResume and its pause, stop or restart.
 */
package com.BrideFen;

import android.app.Activity;
import android.widget.LinearLayout;

/** Keeps track of the app's screen in front: which one is started and whether it is resumed. */
final class ActivityTracker {

    /**
     * onStop and onDestroy set this back to null for the activity they are given.
     */
    private static Activity current;
    private static boolean resumed;

    private ActivityTracker() {
    }

    static void onCreate(Activity activity, LinearLayout contentLayout) {
        current = activity;
    }

    static void onStart(Activity activity) {
        current = activity;
    }

    static void onRestart() {
        resumed = false;
    }

    static void onResume(Activity activity) {
        current = activity;
        resumed = true;
    }

    static void onPause(Activity activity) {
        // A pause from a screen no longer in front is ignored, so a late callback cannot mark the
        // new front screen as not resumed.
        if (current == activity) {
            resumed = false;
        }
    }

    static void onBackPressed(Activity activity) {
        onPause(activity);
    }

    static void onStop(Activity activity) {
        if (current == activity) {
            current = null;
            resumed = false;
        }
    }

    static void onDestroy(Activity activity) {
        onStop(activity);
    }
}
