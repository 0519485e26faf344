/*
 * Checks under Robolectric that the Shoutcast status and tag tasks hand their results to the
 * callback they are built with. Unreachable or malformed status pages give the shared empty value,
 * and cancelled tasks deliver nothing. get() only waits for the background work, so each test
 * drains the main looper afterwards to run the queued callback before asserting.
 */
package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<ShoutcastInfo> results = new ArrayList<>();

    /**
     * Returns the latest entry because results is shared by every call within one test.
     */
    private ShoutcastInfo status(String streamUri) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(results::add);
        task.execute(streamUri).get();
        ShadowLooper.idleMainLooper();
        return results.get(results.size() - 1);
    }

    @Test
    public void statusIsReadFromTheStationServer() throws Exception {
        Stations.start();
        // Reading from this stream registers a listener on mount 127954/1, so the counts of one
        // current and one unique listener hold only while this connection stays open.
        try (InputStream listener = new URL("http://localhost:8000/127954/1/").openStream()) {
            listener.read(new byte[100]);
            ShoutcastInfo info = status("http://localhost:8000/127954/1/");
            assertEquals(1, info.getStatus());
            assertEquals(1, info.getCurrentListeners());
            assertEquals(1, info.getUniqueListeners());
            // 32 is the server's MAX_LISTENERS, 64 is its bitrate of 8000 * 8 / 1000, and 740 Hz
            // is the tone for station 127954: 200 + 54 * 10.
            assertEquals(32, info.getMaxListeners());
            assertEquals(64, info.getBitrate());
            assertEquals("Tone of 740 Hz", info.getSongTitle());
        }
    }

    @Test
    public void anUnreachableServerOrAMalformedPageGivesEmpty() throws Exception {
        // Port 1 is expected to refuse connections; port 0 below lets the system pick a free port
        // for a page without a status line.
        assertSame(ShoutcastInfo.empty(), status("http://localhost:1/"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Server busy, try later</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            assertSame(ShoutcastInfo.empty(), status("http://localhost:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tagsComeThroughTheRetriever() throws Exception {
        String uri = "http://localhost:8000/song.mp3";
        // The retriever shadow looks metadata up by data source, so the task must be given exactly
        // this URI.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        List<TrackMetadata> tags = new ArrayList<>();
        new RemoteTrackInfoTask(tags::add).execute(uri).get();
        ShadowLooper.idleMainLooper();
        assertEquals("Artist", tags.get(0).getArtist());
        assertEquals("Album", tags.get(0).getAlbum());
        assertEquals("1999", tags.get(0).getYear());
    }

    @Test
    public void aCancelledTaskCallsBackNothing() throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(results::add);
        task.execute("http://localhost:1/");
        task.cancel(true);
        // The sleep lets the background work end before the looper is drained, so a callback that
        // should not come would show up.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, results.size());
        List<TrackMetadata> tags = new ArrayList<>();
        RemoteTrackInfoTask tagTask = new RemoteTrackInfoTask(tags::add);
        tagTask.execute("http://localhost:1/none.mp3");
        tagTask.cancel(true);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, tags.size());
    }
}
