/*
 * Defines the audio cache, keyed by data source, that AudioCacheMap implements. Getters answer
 * even for unknown sources, setters record state, progress and file path, and setListener chooses
 * who hears of state changes.
 */
package com.BrideFen;

/** The audio cache: for each data source, its cached file, state and playback progress. */
public interface CacheSession {
    String getCacheDirectory();

    CacheItem getItem(String dataSource);

    boolean hasItem(String dataSource);

    /** Whether the source's file has been downloaded. */
    boolean isCached(String dataSource);

    void setDownloaded(String dataSource, boolean downloaded);

    void setProgress(String dataSource, int seekPosition);

    CacheItem.CacheState getStatus(String dataSource);

    void setStatus(String dataSource, CacheItem.CacheState state);

    /**
     * Sets the progress and the state in one call.
     */
    void setProgressStatus(String dataSource, int seekPosition, CacheItem.CacheState state);

    void setFilePath(String dataSource, String filePath);

    String getFilePath(String dataSource);

    String getMimeType(String dataSource);

    /** A new path in the cache directory for the source's file. */
    String createFilePath(String dataSource);

    void setListener(CacheListener listener);
}
