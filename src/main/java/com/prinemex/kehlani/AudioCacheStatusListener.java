/*
 * Told a URI's new cache state by AudioCacheMap.setState, outside the map's lock.
 */
package com.prinemex.kehlani;

public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
}
