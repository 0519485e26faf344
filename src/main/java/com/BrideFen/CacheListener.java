/*
 * Called by AudioCacheMap.setStatus only when a source's state actually changes.
 */
package com.BrideFen;

/** Told of each change of a cached item's state. */
public interface CacheListener {
    void onStatusChanged(String dataSource, CacheItem.CacheState state);
}
