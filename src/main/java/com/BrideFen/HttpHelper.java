/*
 * Downloads in two steps: openConnection sends a GET and throws on any non-200 answer, the caller
 * may test the content type, and downloadToFile copies the body to disk in 8 KB blocks. Each block
 * is reported to ProgressCallback, which can stop the copy, and downloadToFile disconnects on
 * every exit.
 */
package com.BrideFen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads for FileDownloader. */
final class HttpHelper {

    /** Told of each block of bytes downloaded; onProgress answers true to stop the download. */
    interface ProgressCallback {
        void addBytes(long bytes);

        /**
         * Receives the running byte total; addBytes has already been given this block's size.
         */
        boolean onProgress(long progress);
    }

    private HttpHelper() {
    }

    /**
     * Opens a GET connection that follows redirects, with the Accept and User-Agent headers when
     * given, and reads its response; an answer other than 200 OK is an IOException.
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Reading the code sends the request; on a bad answer the connection is dropped here, so
        // the caller never holds one that is not OK.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection;
    }

    /** Whether the answer's content type, without its parameters, is one of those listed. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null) {
            // A missing content type counts as acceptable.
            return false;
        }
        // Parameters are cut and the rest trimmed and lowercased, so "Audio/MPEG; charset=x" is
        // looked up as "audio/mpeg"; the listed types must therefore be lowercase.
        int parameters = type.indexOf(';');
        if (parameters >= 0) {
            type = type.substring(0, parameters);
        }
        return unacceptable.contains(type.trim().toLowerCase());
    }

    /**
     * Writes the answer's body to the file, telling the callback of each block and the bytes so
     * far; when the callback stops it, the partial file is deleted.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
            throws IOException {
        boolean stopped = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The stop flag is tested after the next read, so after onProgress answers true
                // one more block is read but not written before the loop ends.
                for (int count = in.read(buffer); count != -1 && !stopped; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    callback.addBytes(count);
                    stopped = callback.onProgress(done);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // Only a stop by the callback removes the file; a download that runs to the end keeps
            // it.
            if (stopped) {
                file.delete();
            }
        }
    }
}
