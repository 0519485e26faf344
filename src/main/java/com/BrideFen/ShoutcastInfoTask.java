package com.BrideFen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (7.html) of the server of the stream URI it is run with, and
 * hands the status, or ShoutcastInfo.empty() when it cannot be read, to its callback.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface LocalTrackInfoCallback {
        void onResult(ShoutcastInfo shoutcastInfo);
    }

    private final LocalTrackInfoCallback callback;

    public ShoutcastInfoTask(LocalTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    page.append(line);
                }
                return ShoutcastInfo.parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        callback.onResult(shoutcastInfo);
    }
}
