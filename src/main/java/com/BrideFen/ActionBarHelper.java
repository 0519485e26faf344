/*
 * Static helpers that every screen calls to set up its action bar. setupActionBar turns the title
 * on, sets the Up arrow and writes the text, while getThemeId reads the bar colour from resources
 * and applyTheme or refreshTheme paint it as a ColorDrawable. handleOptionsItem answers the Home
 * item by going back to StationList. The class holds no state, so calls may come in any order, but
 * a theme applied while the bar is null is dropped.
 */
package com.BrideFen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar settings the app's screens share: its title, its theme, which is the bar's
 * colour, and the items that every screen answers the same way.
 */
final class ActionBarHelper {

    /** Finds the title that a kind of screen shows in its bar. */
    static class ThemeResolver {
        /** A screen's own title: its label in the manifest, or the app's name. */
        String resolve(Context context, String screenKind) {
            // Only an Activity has a title; any other context, or an activity whose title is null,
            // falls back to the app name below.
            CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            return title != null ? title.toString() : context.getString(R.string.app_name);
        }
    }

    private ActionBarHelper() {
    }

    static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean showHomeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** Shows the title, with the Up arrow when asked. */
    static void setupActionBar(ActionBar actionBar, boolean showHomeAsUp, String title) {
        setDisplayOptions(actionBar, true, showHomeAsUp);
        setTitle(actionBar, title);
    }

    /** The theme of the screen's bar: its background colour. */
    static int getThemeId(Context context) {
        // The int is an ARGB colour, not a resource id, and refreshTheme hands it straight to
        // ColorDrawable.
        return context.getResources().getColor(R.color.action_bar_background);
    }

    static void applyTheme(Context context, ActionBar actionBar, int themeId) {
        refreshTheme(actionBar, themeId);
    }

    static void refreshTheme(ActionBar actionBar, int themeId) {
        // A screen without a bar gets no theme rather than a NullPointerException.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(themeId));
        }
    }

    /** The app's name, which a share without a track names. */
    static String getAppTitle(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /** Home goes back to the start screen; other items are left to the screen. */
    static boolean handleOptionsItem(Context context, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(context, StationList.class);
            // CLEAR_TOP finishes the screens above an existing StationList in the task, so Up
            // returns to that screen instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        }
        // False leaves the item to the calling screen.
        return false;
    }
}
