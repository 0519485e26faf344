/*
 * Describes one playlist track and travels between components as a Parcelable. isSameAs and
 * areSame compare only URI and title, so items that differ in description or source still match.
 * artist, album and year start empty and are set only when an item is rebuilt from a parcel.
 */
package com.BrideFen;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, an asset under the playlist's folder or a file to download. */
public class AudioItem implements Parcelable {

    /** Where an item's audio comes from. */
    public enum Source {
        LIVE_STREAM, ASSET, DOWNLOAD;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared instance returned by empty(), with empty strings and the live-stream source.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.LIVE_STREAM);

    private final String uri;
    private final String title;
    private final String description;
    private final Source source;
    private String artist = "";
    private String album = "";
    private String year = "";

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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

    public Source getSource() {
        return source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.DOWNLOAD;
    }

    /** Whether the item's URI can be shared: an asset's is only a path inside the app. */
    public boolean isUriShareable() {
        // An empty URI, as in the empty item, is not shareable either.
        return !isAsset() && uri.length() > 0;
    }

    /** The same track: the same URI and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, source and tags are not compared, so the same track listed with a new
        // description still matches.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // The == test covers two nulls and the same instance; a null first item with a non-null
        // second gives false.
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These writes are in the order CREATOR reads them back; a new field must be added to both
        // at the same place.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written by name, so CREATOR's valueOf throws for a name that Source lacks.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read as uri, title
            // and description, in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
