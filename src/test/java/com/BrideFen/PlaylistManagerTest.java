/*
 * Tests each station's PlaylistManager IntentService by calling its handler directly on the test
 * thread. The tests send EXPAND, LOAD and CANCEL intents built with the extras the station screens
 * use. They check the broadcasts the manager sends, the status it records and the playlist it
 * publishes. The manager class is found by name from the station number. Its static accessors for
 * the current playlist, the saved status and publishing are found by signature, because only their
 * shapes are fixed. Playlists are saved to and loaded from test_playlist.json in the app's files
 * directory.
 */
package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each station's playlist manager, driven by its intents as the station screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each row is {station, arrays}: 127948 uses 127994's arrays, while 127949 to 127961 and
     * 127994 to 128003 use their own; {0} names each run by its station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        managers.add(new Object[] {"127948", "127994"});
        for (int n = 127949; n <= 127961; n++) {
            managers.add(new Object[] {String.valueOf(n), String.valueOf(n)});
        }
        for (int n = 127994; n <= 128003; n++) {
            managers.add(new Object[] {String.valueOf(n), String.valueOf(n)});
        }
        return managers;
    }

    private final String station;
    /** The station whose arrays the manager expands (127948 has none of its own). */
    private final String arrays;
    private Class<? extends IntentService> manager;

    public PlaylistManagerTest(String station, String arrays) {
        this.station = station;
        this.arrays = arrays;
    }

    @Before
    public void setUp() throws Exception {
        Stations.start();
        // A listed station with no manager class fails here with ClassNotFoundException, and a
        // class that is not an IntentService fails with ClassCastException.
        manager = Class.forName("com.BrideFen.Radio" + station + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private String action(String name) {
        return "com.BrideFen.Radio" + station + ".PlaylistManager.action." + name;
    }

    private Intent request(String name) {
        return new Intent(action(name), null, RuntimeEnvironment.getApplication(), manager);
    }

    /** Runs the request on a new manager and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        // Broadcasts pile up over the whole test, so the count taken before the call marks where
        // this request's broadcasts begin.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The slice is copied into a new list, so callers hold only the broadcasts this request
        // sent.
        return new ArrayList<>(sent.subList(before, sent.size()));
    }

    /**
     * Returns the first static method with the given return and parameter types, and passes over
     * names beginning with "is". The order of getDeclaredMethods is unspecified, so each shape
     * looked up must be unique among the methods left.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters)
                    && !method.getName().startsWith("is")) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static " + returns.getSimpleName() + " method in " + manager);
    }

    private PlaylistStatus savedStatus() throws Exception {
        // The status accessor is the static method that takes a ContextWrapper and returns
        // PlaylistStatus, and the application is passed in as that context.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class)
                .invoke(null, RuntimeEnvironment.getApplication());
    }

    private Playlist current() throws Exception {
        // The current playlist is read through the one static no-argument method that returns
        // Playlist.
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private static String broadcast(Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
        // Reduces a broadcast to the last segment of its action plus its STATUS extra, e.g. an
        // action ending .PLAYLIST_NOT_LOADED with STATUS STALE gives "PLAYLIST_NOT_LOADED STALE".
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private Intent expand() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // Resource names use the arrays station, so the request for station 127948 carries the ids
        // of the Radio127994_track_* arrays.
        String prefix = "Radio" + arrays + "_track_";
        Intent intent = request("EXPAND");
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // An array that doesn't exist gives id 0 from getIdentifier, and that 0 is put into
            // the extra as it is.
            intent.putExtra("com.BrideFen.PlaylistManager.extra." + extra[0] + "_RES_ID",
                    res.getIdentifier(prefix + extra[1], "array", "com.BrideFen"));
        }
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "test_playlist.json");
        // Saving after expanding is what makes PLAYLIST_SAVED the second broadcast the tests
        // expect.
        intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void publish(Playlist playlist) throws Exception {
        // The publisher is the static void method that takes a Playlist; passing null clears the
        // current playlist, so a later current() shows only what LOAD produced.
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private Intent load(long maxAge) {
        Intent intent = request("LOAD");
        intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "test_playlist.json");
        // The tests pass 60000, 86400000 and 0 here and expect a saved copy older than the limit
        // to be refused.
        intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        // An empty playlist named after the station is published first, and the expansion is then
        // read back through current().
        publish(new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("Radio" + station).build());
        List<String> sent = new ArrayList<>();
        for (Intent intent : handle(expand())) {
            sent.add(broadcast(intent));
        }
        // The expansion is reported first and the save second, in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertEquals(PlaylistStatus.SAVED, savedStatus());
        Playlist expanded = current();
        assertEquals("Radio " + arrays + " stream 2", expanded.getItem(1).getTitle());
        assertEquals("http://localhost:8000/" + arrays + "/1/", expanded.getTrackUri(0));

        // With the published playlist cleared, the next current() can only hold what LOAD read
        // from the file.
        publish(null);
        assertEquals("PLAYLIST_LOADED", broadcast(handle(load(60000)).get(0)));
        assertEquals(PlaylistStatus.FRESH, savedStatus());
        // The loaded copy keeps the expanded playlist's id and both of its tracks.
        assertEquals(expanded.getId(), current().getId());
        assertEquals(2, current().size());
    }

    @Test
    public void loadOfAStaleCopyIsNotLoaded() throws Exception {
        publish(new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("Radio" + station).build());
        handle(expand());
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // Rewrites the first savedAt value in the saved JSON to 1000, so the copy looks long out
        // of date. The pattern needs savedAt written as a plain number directly after the colon.
        java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1000").getBytes("UTF-8"));
        // The large limit refuses the old copy as STALE, while the test expects a maximum age of 0
        // to load it anyway.
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcast(handle(load(86400000L)).get(0)));
        assertEquals("PLAYLIST_LOADED", broadcast(handle(load(0)).get(0)));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // No expansion ran in this test, so test_playlist.json does not exist in the new files
        // directory.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcast(handle(load(60000)).get(0)));
        assertEquals(PlaylistStatus.NOT_FOUND, savedStatus());
    }

    @Test
    public void cancelledExpansionIsReportedAndNotSaved() throws Exception {
        publish(new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("Radio" + station).build());
        Intent cancel = request("CANCEL");
        IntentService service = Robolectric.buildService(manager, cancel).create().get();
        // CANCEL arrives through onStartCommand, the path by which a running service receives
        // intents, so this instance has seen it before the EXPAND below is handled directly.
        service.onStartCommand(cancel, 0, 1);
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        onHandleIntent.invoke(service, expand());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("ERROR CANCELLED_EXPANDING", broadcast(sent.get(before)));
        // Exactly one broadcast is sent, the error, so no PLAYLIST_SAVED follows it.
        assertEquals(before + 1, sent.size());
        // The published playlist still has no first item, so nothing from the cancelled expansion
        // reached it.
        assertNull(current().getItem(0));
    }
}
