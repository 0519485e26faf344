/*
 * Opens a MediaMetadataRetriever on the asset descriptor it is given, builds a TrackMetadata from
 * it off the main thread and passes the result to the listener when done. Only the first
 * descriptor is read, and it is closed whatever happens.
 */
package com.BrideFen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of the asset it is run with and hands them, or null, to its listener. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataListener listener;

    public AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed after success and after failure alike.
            RemoteTrackInfoTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        listener.onMetadata(trackMetadata);
    }
}
