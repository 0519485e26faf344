package com.BrideFen;

import com.actionbarsherlock.app.ActionBar;

/** The action bar settings the app's screens share. */
final class ActionBarHelper {

    private ActionBarHelper() {
    }

    static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean showHomeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }
}
