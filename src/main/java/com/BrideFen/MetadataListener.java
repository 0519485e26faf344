/*
 * The callback through which a finished tag read delivers its result.
 */
package com.BrideFen;

/** Takes a track's tags, or null when they could not be read. */
public interface MetadataListener {
    void onMetadata(TrackMetadata trackInfo);
}
