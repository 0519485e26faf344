/*
 * Holds one source's cache record, which AudioCacheMap fills through package-private fields and
 * parcels entry by entry.
 */
package com.BrideFen;

import android.os.Parcel;
import android.os.Parcelable;

/** One data source's entry in the audio cache. */
public class CacheItem implements Parcelable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Shared by every lookup of an unknown source, so a write to it would show in all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * NONE until a state is set; package-private so AudioCacheMap writes it directly.
     */
    CacheState state = CacheState.NONE;
    boolean downloaded;
    String filePath = "";
    /**
     * The seek position last given to setProgress.
     */
    int progress;

    CacheItem() {
    }

    /** The item of a source the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order CREATOR reads; the boolean goes as 1 or 0.
        out.writeString(state.name());
        out.writeInt(downloaded ? 1 : 0);
        out.writeString(filePath);
        out.writeInt(progress);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for a name not in CacheState, which
            // AudioCacheLoader catches and reports as ERROR.
            item.state = CacheState.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            item.filePath = in.readString();
            item.progress = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
