package com.prinemex.kehlani;

/**
 * One entry of the audio cache, keyed by the URI the audio was downloaded from.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "", filePath = "";
    public int size;
    public CacheState state = CacheState.READY;
    public boolean cached;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item with no key, returned where there is no cache to ask.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
