package com.BrideFen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the track at the URI it is run with and hands them, or null, to its listener. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free.
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        listener.onMetadata(trackMetadata);
    }
}
