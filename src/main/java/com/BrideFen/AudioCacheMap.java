/*
 * Keeps the audio cache's state per data source in an insertion-ordered map. Reads go through
 * getItem, which returns the shared empty CacheItem for an unknown source without adding it.
 * Writes go through entry(), which creates the entry on its first write. Only setStatus notifies
 * the listener, and writeToParcel with CREATOR gives the byte layout that AudioCacheSaver writes
 * and AudioCacheLoader reads back.
 */
package com.BrideFen;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from data source to CacheItem. It is Parcelable, so that it can be
 * handed to AudioCacheSaver and come back from AudioCacheLoader; its listener stays behind.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so a map written to a parcel and read back lists its
     * sources in the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not written to the parcel, so a map rebuilt by CREATOR starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry of the source, made when the cache does not hold it yet. */
    private synchronized CacheItem entry(String dataSource) {
        CacheItem item = items.get(dataSource);
        if (item == null) {
            item = new CacheItem();
            items.put(dataSource, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        // The path is fixed under external storage and does not depend on the map's contents.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.BrideFen/cache/audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String dataSource) {
        CacheItem item = items.get(dataSource);
        // Returns the shared empty item rather than null, so callers can read its fields directly;
        // the item is not added, so hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String dataSource) {
        return items.containsKey(dataSource);
    }

    @Override
    public boolean isCached(String dataSource) {
        // A source with no entry reads as not downloaded, through the empty item.
        return getItem(dataSource).downloaded;
    }

    @Override
    public void setDownloaded(String dataSource, boolean downloaded) {
        // Every write creates the entry, so afterwards hasItem is true even when false is stored.
        entry(dataSource).downloaded = downloaded;
    }

    @Override
    public void setProgress(String dataSource, int seekPosition) {
        entry(dataSource).progress = seekPosition;
    }

    @Override
    public CacheItem.CacheState getStatus(String dataSource) {
        return getItem(dataSource).state;
    }

    /** The listener hears of the change when the state differs from the one held. */
    @Override
    public void setStatus(String dataSource, CacheItem.CacheState state) {
        CacheItem item = entry(dataSource);
        // Because of this check, setting READY twice notifies only once: NONE to READY fires
        // onStatusChanged, and READY to READY does not.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChanged(dataSource, state);
            }
        }
    }

    @Override
    public void setProgressStatus(String dataSource, int seekPosition, CacheItem.CacheState state) {
        // Progress is stored before the status, so a listener told of the new state already finds
        // the new position.
        setProgress(dataSource, seekPosition);
        setStatus(dataSource, state);
    }

    @Override
    public void setFilePath(String dataSource, String filePath) {
        entry(dataSource).filePath = filePath;
    }

    @Override
    public String getFilePath(String dataSource) {
        return getItem(dataSource).filePath;
    }

    /** The type that the cached file's name tells, or "" when it tells none. */
    @Override
    public String getMimeType(String dataSource) {
        // Only the extension of the stored path is used; the file's contents are not read.
        String type = URLConnection.guessContentTypeFromName(getFilePath(dataSource));
        return type != null ? type : "";
    }

    /** The source's file name, after a prefix that tells sources with the same name apart. */
    @Override
    public String createFilePath(String dataSource) {
        // The hex of the source's hashCode is put first, so two URLs that both end in episode.mp3
        // get different names as long as their hash codes differ.
        String name = Integer.toHexString(dataSource.hashCode()) + "_" + URLUtil.guessFileName(dataSource, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first so that CREATOR knows how many key and item pairs to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            out.writeString(item.getKey());
            item.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Pairs are read in the order writeToParcel wrote them, straight into items, so no
            // listener is told while loading; a count of 0 gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
