/*
 * Groups in one interface the cache operations a client makes by uri or key: directory and path
 * lookups, cached and present checks, item setters that mirror AudioCacheMap's, download control
 * with an optional PendingIntent for autoplay, deletion, queuing, and a listener hook.
 */
package com.selmevia.dnbradio;

import android.app.PendingIntent;

//the cache calls of AudioCacheService that a bound client makes
public interface CacheController {
    String getCacheDirectory();
    String getCacheFileName(String key);
    String getCachePath(String key);
    boolean isCached(String uri);
    boolean hasItem(String uri);
    CacheItem getCacheItem(String uri);
    void setPinned(String uri, boolean pinned);
    void updateItem(String uri, int playCount, CacheItem.CacheStatus status);
    void setItemPriority(String uri, int priority);
    void setItemStatus(String uri, CacheItem.CacheStatus status);
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCached(String uri);
    boolean queueDownload(String uri);
    void setCacheListener(CacheListener listener);
}
