/*
 * Fixed answers to the cache questions: availability follows the external storage state, while
 * caching and automatic downloads are always on here.
 */
package com.BrideFen;

import android.os.Environment;

/** The audio cache's settings. */
final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether there is storage for the cache: the external storage is mounted. */
    static boolean isCacheAvailable() {
        // Any other state, such as read-only or removed, makes the cache unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a downloaded item stays marked cached while its file is on disk. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued items are downloaded when a screen syncs its cache states. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
