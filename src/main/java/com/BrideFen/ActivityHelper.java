/*
 * Loads the podcast_prefs defaults when a screen is created, before any setting is read.
 */
package com.BrideFen;

import android.app.Activity;
import android.preference.PreferenceManager;

/** What every screen sets up when it is created. */
final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Gives the settings their default values, so a screen reads a play mode before Settings is opened. */
    static void init(Activity activity) {
        // False means defaults are written only once, so values the user changed are kept.
        PreferenceManager.setDefaultValues(activity, R.xml.podcast_prefs, false);
    }
}
