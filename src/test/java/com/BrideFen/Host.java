/*
 * Sets up the pieces the screen tests need to run end to end. The constructor calls
 * Stations.start() and creates one AudioService. It registers that service's binder, so activities
 * that bind to AudioService reach this instance. It then gives the media player an entry for every
 * track file of every start-screen station. run() empties the queue of started services:
 * AudioService intents go to the shared instance, any other service gets a freshly built
 * IntentService, and the main looper is idled after each one. Build a Host before any activity
 * binds, and call run() after anything that may start a service.
 */
package com.BrideFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts, hands the
 * screens AudioService's binder, and gives the media player the station streams it plays.
 */
final class Host {

    /**
     * The one instance every bind and every AudioService start goes to, kept so tests can read its
     * playback state directly.
     */
    final AudioService audioService;
    private final Application app = RuntimeEnvironment.getApplication();

    Host() throws Exception {
        Stations.start();
        // Created once here, so that onBind below is called on a service that has already gone
        // through onCreate.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        Resources resources = app.getResources();
        for (String station : resources.getStringArray(R.array.start_screens)) {
            // getIdentifier returns 0 when a station has no <station>_track_files array, and the
            // check below skips such stations rather than calling getStringArray with 0.
            int files = resources.getIdentifier(station + "_track_files", "array", app.getPackageName());
            if (files != 0) {
                for (String file : resources.getStringArray(files)) {
                    streams(file);
                }
            }
        }
    }

    /** A live stream plays for an hour once it has buffered for half a second. */
    private static void streams(String uri) {
        if (uri.endsWith(".pls")) {
            String station = uri.substring(uri.lastIndexOf('/') + 1, uri.length() - 4);
            streams(uri.substring(0, uri.lastIndexOf('/') + 1) + station + "/1/");
            streams(uri.substring(0, uri.lastIndexOf('/') + 1) + station + "/2/");
        } else {
            // Entries are looked up by data source, so the player finds this one only when it is
            // given exactly this URI string.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        }
    }

    /** Runs each service started so far, and what that starts in turn, then the main looper. */
    void run() throws Exception {
        // Idling first lets messages already posted, such as those that start services, run before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // Each queued intent names its service only by class name, so reflection turns it back
            // into a class to choose the route.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                // Sent to the shared instance rather than a new one, so playback state carries
                // over from one intent to the next.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                // Any other service must be an IntentService, or asSubclass throws
                // ClassCastException.
                IntentService worker = Robolectric.buildService(service.asSubclass(IntentService.class), intent)
                        .create().get();
                // onHandleIntent is protected, so it is called reflectively; the work then runs on
                // the test thread and has finished before the loop goes on.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(worker, intent);
            }
            // Idling after every intent lets the posts and broadcasts it produced run, and any
            // service they start joins the queue this loop is still reading.
            ShadowLooper.idleMainLooper();
        }
    }
}
