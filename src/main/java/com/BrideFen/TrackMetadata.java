package com.BrideFen;

import android.media.MediaMetadataRetriever;

/** A track's artist, album and year tags; a tag the file lacks is null. */
public class TrackMetadata {

    private final String artist;
    private final String album;
    private final String year;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
