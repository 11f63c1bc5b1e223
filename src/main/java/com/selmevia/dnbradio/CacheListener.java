/*
 * Called synchronously from AudioCacheMap.setStatus, on whatever thread made the change.
 */
package com.selmevia.dnbradio;

//told of every status change of an item in an AudioCacheMap
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
