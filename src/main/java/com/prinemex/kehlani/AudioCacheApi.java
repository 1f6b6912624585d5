/*
 * Declares the audio cache operations a bound client uses: starting, cancelling and deleting
 * downloads, choosing the open cache file, and reading or setting an item's size, state and flag
 * by URI.
 */
package com.prinemex.kehlani;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call through its binder.
 */
public interface AudioCacheApi {
    void setStatusListener(AudioCacheStatusListener listener);

    boolean downloadFile(String uri, boolean isOverWrite, boolean isAutoPlay, PendingIntent autoPlayIntent);

    boolean requestDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    /**
     * Each player screen calls this with its own cache file name as soon as the service connects.
     */
    void switchCacheFile(String filename);

    void mergeAndDeleteCache(String filename);

    CacheItem getCacheItem(String uri);

    boolean hasCacheItem(String uri);

    boolean isCacheAvailable(String uri);

    String getCachedFilePath(String uri);

    String getCacheKey(String filePath);

    String getCacheDirectory();

    void setItemSize(String uri, int size);

    void setItemSizeAndState(String uri, int size, CacheItem.CacheState state);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean flag);
}
