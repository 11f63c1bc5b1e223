/*
 * A mutable record that AudioCacheMap changes in place and shares by reference. A new item is
 * READY with no file name, unpinned, with priority and play count 0.
 */
package com.selmevia.dnbradio;

//one cached uri
public class CacheItem {
    /**
     * Statuses are written to the cache file by name and parsed with valueOf, so renaming a
     * constant makes earlier files unreadable.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String uri;
    String fileName = "";//name of the file in the cache directory, empty when there is none
    CacheStatus status = CacheStatus.READY;
    boolean pinned;
    int priority;
    int playCount;

    CacheItem(String uri) {
        this.uri = uri;
    }

    //the item handed out for an uri that is not in the cache
    static CacheItem empty() {
        return new CacheItem("");
    }
}
