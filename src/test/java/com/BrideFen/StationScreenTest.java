package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2 to 7 on each station screen that the start screen lists, run through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        // The resource file is read as text by a relative path, so the tests must run with the
        // module directory as the working directory.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        // Every <item>Radio<digits></item> in the file becomes a run, whichever array it sits in,
        // and group(1) is a name such as Radio127954.
        Matcher screen = Pattern.compile("<item>(Radio\\d+)</item>").matcher(arrays);
        while (screen.find()) {
            screens.add(new Object[] {screen.group(1)});
        }
        return screens;
    }

    private final String screen;
    private final String station;
    private Host host;
    private SherlockListActivity activity;

    public StationScreenTest(String screen) {
        this.screen = screen;
        // Drops the Radio prefix, so Radio127954 gives station 127954.
        this.station = screen.substring("Radio".length());
    }

    @Before
    public void openFromTheStartScreen() throws Exception {
        host = new Host();
        StationList start = Robolectric.setupActivity(StationList.class);
        ListView rows = start.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Row text has a space, "Radio 127954"; if no row matches, nothing is clicked,
            // getNextStartedActivity returns null and the lookup below throws.
            if (rows.getAdapter().getItem(i).equals("Radio " + station)) {
                shadowOf(rows).performItemClick(i);
            }
        }
        Intent opened = shadowOf(start).getNextStartedActivity();
        // The screen is built from the very intent the click produced, so it receives the extras
        // the start screen set.
        activity = (SherlockListActivity) Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(SherlockListActivity.class), opened)
                .setup().get();
        // Settling here means each test begins with the first track already playing.
        settle();
    }

    /** Runs what the screen started and lets a second of playback pass. */
    private void settle() throws Exception {
        // Services run first, so the screen's request reaches AudioService before time advances,
        // and again afterwards for anything started during that second.
        host.run();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean contextItem(int group, int position) {
        // The item id carries the row position and the group selects the action, which is how the
        // screen's context handler reads them; the return value says whether the screen handled
        // the item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    private void option(int id) {
        // Wrapped so that the screen's ActionBarSherlock onOptionsItemSelected receives the menu
        // item type it expects.
        activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
    }

    @Test
    public void opensWithItsListAndPlaysTheFirstTrack() {
        ListView list = activity.getListView();
        // Every station screen lists two tracks, stream 1 and stream 2, taken from its arrays.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Radio " + station + " stream 1", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Radio " + station + " stream 1", text(R.id.track_title));
    }

    @Test
    public void aTapPlaysAndTheControlsFollowTheService() throws Exception {
        shadowOf(activity.getListView()).performItemClick(1);
        settle();
        assertEquals("http://localhost:8000/" + station + "/2/", host.audioService.getCurrentItem().getUri());
        assertEquals("Radio " + station + " stream 2", text(R.id.track_title));
        // The play and pause buttons swap visibility to follow the service's state.
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("http://localhost:8000/" + station + "/2/", host.audioService.getCurrentItem().getUri());

        // An IOException registered for stream 1's data source makes the next attempt to play it
        // fail. The screen is then expected to show the exception's message in place of the title
        // and offer play again.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/" + station + "/1/"),
                new IOException("Station unreachable"));
        shadowOf(activity.getListView()).performItemClick(0);
        settle();
        assertEquals("Station unreachable", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRow() throws Exception {
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(1);
        settle();
        list.setSelection(0);
        assertEquals(0, list.getSelectedItemPosition());
        option(R.id.goto_current_track);
        assertEquals(1, list.getSelectedItemPosition());
        // A successful jump shows no toast; this check needs no toast to have appeared earlier in
        // the test.
        assertEquals(null, ShadowToast.getLatestToast());

        // With no playlist there is nothing to select, and the option reports that with a toast.
        host.audioService.setPlaylist(null);
        option(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeIsSteadyWhilePlayingAndBlinksWhilePaused() throws Exception {
        // While playing, the time view stays visible on every half-second tick.
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(shown(R.id.time_current));
        }
        click(R.id.pause);
        Set<Boolean> seen = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen.add(shown(R.id.time_current));
        }
        // While paused, four half-second ticks must see the time view both shown and hidden.
        assertEquals(2, seen.size());
    }

    @Test
    public void stopStopsFromTheButtonAndTheActionBar() throws Exception {
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // The action-bar stop goes through onOptionsItemSelected, and settle lets the service act
        // before the state is checked.
        option(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenu() {
        // The modes are stored in the AudioActivity preferences file under PLAYLIST_MODE and
        // REPEAT_MODE as enum names.
        SharedPreferences prefs = activity.getSharedPreferences("com.BrideFen.AudioActivity", 0);
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        // The playlist is fetched once and the later menu choices take effect on it, so the menu
        // changes this instance rather than replacing it.
        Playlist list = host.audioService.getPlaylist();
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        list.setCurrentIndex(1);
        // With ALL_TRACKS, the end of track 1 of two wraps round to 0.
        assertEquals(0, list.advance(Playlist.AdvanceReason.TRACK_END));
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // With ONE_TRACK, the end of track 0 stays on track 0.
        assertEquals(0, list.advance(Playlist.AdvanceReason.TRACK_END));
    }

    @Test
    public void openingTheScreenAgainKeepsWhatIsPlaying() throws Exception {
        shadowOf(activity.getListView()).performItemClick(1);
        settle();
        // A second instance of the screen, built from the same intent, must not restart playback
        // from the first track.
        Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
        settle();
        assertEquals("http://localhost:8000/" + station + "/2/", host.audioService.getCurrentItem().getUri());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    }

    @Test
    public void aLongPressOnARowNotPlayingOffersTrackInfoAndShare() {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Calls onCreateContextMenu directly with row 1 as its target; since setup left track 0
        // playing, row 1 is a row that is not playing.
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, list.getAdapter().getItemId(1)));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // Passing the titles as the message shows which items were present when the assertion
        // fails.
        assertTrue(titles.toString(), titles.containsAll(List.of("Track info", "Share")));
    }

    @Test
    public void trackInfoShowsTheStationStatus() throws Exception {
        assertTrue(contextItem(6, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sleeps give real time for work that does not run on the looper, and each idle then
        // delivers what that work posted; the latest dialog is fetched again in case a new one
        // replaced it.
        for (int i = 0; i < 100 && !dialog.isShowing() || dialog.findViewById(R.id.shoutcast_text) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Online"));
        assertTrue(status, status.contains("Bitrate: 64 kbps"));
        // The frequency is derived from the station number, e.g. 127954 % 100 is 54, times 10 is
        // 540, plus 200 gives 740 Hz.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                .endsWith("Tone of " + (200 + Integer.parseInt(station) % 100 * 10) + " Hz"));
    }

    @Test
    public void refreshExpandsAnExpandableListAgain() throws Exception {
        // Refresh is expected in the options menu exactly when the station's arrays are
        // expandable.
        boolean expandable = Playlist.isExpandable(activity,
                res("Radio" + station + "_track_types"), res("Radio" + station + "_track_files"));
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        if (expandable) {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The count before refreshing marks where the broadcasts sent by the refresh begin.
            int before = sent.size();
            option(R.id.refresh);
            settle();
            List<String> actions = new ArrayList<>();
            for (Intent intent : sent.subList(before, sent.size())) {
                actions.add(intent.getAction());
            }
            // Broadcast actions carry the station's own manager prefix, so the check only counts
            // broadcasts from this station's manager.
            String manager = "com.BrideFen.Radio" + station + ".PlaylistManager.broadcast.";
            assertTrue(actions.toString(), actions.contains(manager + "PLAYLIST_EXPANDED"));
            assertTrue(actions.toString(), actions.contains(manager + "PLAYLIST_SAVED"));
            // After the refresh, the list still shows two rows.
            assertEquals(2, activity.getListView().getAdapter().getCount());
        }
    }

    private int res(String name) {
        return activity.getResources().getIdentifier(name, "array", activity.getPackageName());
    }

    @Test
    public void shareSendsTheListeningToText() {
        // Group 4 is expected to share row 0, the track that is playing after setup.
        assertTrue(contextItem(4, 0));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The shared text is "Listening to ", then the title, a space and the stream URI.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Radio " + station + " stream 1 http://localhost:8000/" + station + "/1/",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
