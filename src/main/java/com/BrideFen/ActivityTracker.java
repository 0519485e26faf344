package com.BrideFen;

import android.app.Activity;

/** Keeps track of the app's activity that is in front. */
final class ActivityTracker {

    private static Activity current;

    private ActivityTracker() {
    }

    static void onStop(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }
}
