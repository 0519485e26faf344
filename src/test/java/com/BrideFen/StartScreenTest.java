/*
 * Taps rows on StationList and checks the intents they start. Settings opens PodcastPreferences,
 * which shows the stored DEFAULT_PLAY_MODE. More apps tries the store link first, then the web
 * page, and finally shows a toast. checkActivities(true) makes Robolectric start only intents it
 * can resolve, and that is how each fallback is reached.
 */
package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * Clicks the first row whose adapter item equals the title and returns the next started
     * activity, or null if the click started none; a missing title fails the test.
     */
    private static Intent tapRow(StationList screen, String title) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void settingsRowOpensSettingsWhichShowTheChosenPlayMode() {
        StationList screen = Robolectric.setupActivity(StationList.class);
        Intent opened = tapRow(screen, "Settings");
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        ListPreference mode = (ListPreference) settings.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(settings));
    }

    @Test
    public void storeRowSendsTheMarketIntent() {
        StationList screen = Robolectric.setupActivity(StationList.class);
        Intent sent = tapRow(screen, "More apps");
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // With activity checking off, the first intent is recorded as started even though nothing
        // handles it.
        assertEquals("market://details?id=com.BrideFen", sent.getDataString());
    }

    @Test
    public void storeFallsBackToTheWebPageWhenNoStoreAnswers() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With checking on, the store link no longer resolves; registering a handler for the web
        // intent lets the fallback start.
        app.checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.BrideFen"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The ResolveInfo only needs a package and class name for the web intent to count as
        // handled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(web, browser);
        StationList screen = Robolectric.setupActivity(StationList.class);
        Intent sent = tapRow(screen, "More apps");
        assertEquals(web.getDataString(), sent.getDataString());
    }

    @Test
    public void storeShowsAToastWhenNothingAnswers() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StationList screen = Robolectric.setupActivity(StationList.class);
        // Neither intent resolves, so nothing starts and the screen reports this with a toast.
        assertNull(tapRow(screen, "More apps"));
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
    }
}
