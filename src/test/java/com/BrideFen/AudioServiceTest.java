package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FIRST = "http://localhost:8000/127954/1/";
    private static final String SECOND = "http://localhost:8000/127954/2/";

    private AudioService service;
    private Playlist playlist;
    private int seen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(10000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("two")
                .addTracks(new String[] {FIRST, SECOND}, new String[] {"One", "Two"}, new String[] {"", ""},
                        new String[] {"LIVE_STREAM", "LIVE_STREAM"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(seen, sent.size())) {
            if (intent.getAction().equals("com.BrideFen.broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.BrideFen.extra.STATE"));
            } else if (intent.getAction().equals("com.BrideFen.broadcast.ERROR")) {
                states.add("ERROR");
            }
        }
        seen = sent.size();
        return states;
    }

    private void waitMillis(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing"), states());
        waitMillis(200);
        assertEquals(List.of("Playing"), states());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(true, service.isStreaming());
        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        assertEquals(-1, service.getPosition());
    }

    private void playFirstToItsEnd(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        send(service.getPlayAction(), 0);
        waitMillis(200);
        states();
        waitMillis(10500);
    }

    @Test
    public void aTrackEndMovesOnAsRepeatSays() {
        playFirstToItsEnd(Playlist.RepeatMode.OFF);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(SECOND, service.getCurrentItem().getUri());
        waitMillis(10500);
        assertEquals(List.of("Stopped"), states());

        playFirstToItsEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(FIRST, service.getCurrentItem().getUri());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        waitMillis(10700);
        assertEquals(FIRST, service.getCurrentItem().getUri());
        assertEquals(true, service.isActive());
    }

    @Test
    public void aPlayerErrorIsBroadcast() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new java.io.IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Stopped", "ERROR"), states());
        send(service.getPlayAction(), 0);
        waitMillis(200);
        states();
        MediaPlayer.OnErrorListener listener = service;
        listener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of("Stopped", "ERROR"), states());
    }
}
