/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem and a ringtone type, then
 * reads back the action of the last broadcast. A local HTTP server on a free port serves a
 * 1000-byte file at /bell.mp3, so that download succeeds and becomes the default alarm sound. Any
 * other path finds no handler and gets an error response, and for it the service is expected to
 * send an action ending in .ERROR.
 */
package com.BrideFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private String run(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken as the outcome, so this relies on the service sending its
        // result last, and it throws if nothing was sent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void aDownloadableItemBecomesTheAlarmSound() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            // The declared length of 1000 matches the bytes written, so the client receives a
            // complete body.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        try {
            String uri = "http://localhost:" + server.getAddress().getPort() + "/bell.mp3";
            AudioItem bell = new AudioItem(uri, "Bell", "", AudioItem.Source.DOWNLOAD);
            assertEquals("com.BrideFen.SetRingtoneService.RINGTONE_SET", run(bell, RingtoneManager.TYPE_ALARM));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                    RingtoneManager.TYPE_ALARM));

            AudioItem missing = new AudioItem(uri.replace("bell", "gone"), "Gone", "", AudioItem.Source.DOWNLOAD);
            assertTrue(run(missing, RingtoneManager.TYPE_RINGTONE).endsWith(".ERROR"));
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running for later
            // tests.
            server.stop(0);
        }
    }
}
