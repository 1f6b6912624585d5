package com.prinemex.kehlani;

import android.content.Context;

/**
 * Asks the bound audio cache for one track and reports, through the cache's status listener, the
 * cached file once it is there or why it is not: -1 download error, -2 cancelled, -3 request
 * refused (no network, for one).
 */
final class ResultCallback implements AudioCacheStatusListener {
    interface ResultListener {
        void onResultItem(ResultItem item);

        void onResultError(String errorMessage, int resultType);
    }

    private final Context context;
    private final AudioCacheApi cache;
    private final ResultListener listener;
    private String uri;

    ResultCallback(Context context, AudioCacheApi cache, ResultListener listener) {
        this.context = context;
        this.cache = cache;
        this.listener = listener;
    }

    /**
     * The listener is set first: a file already in the cache answers READY inside requestDownload.
     */
    void request(String uri) {
        this.uri = uri;
        cache.setStatusListener(this);
        if (!cache.requestDownload(uri)) {
            cache.setStatusListener(null);
            listener.onResultError(context.getString(R.string.audio_request_refused), -3);
        }
    }

    @Override public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
        if (!uri.equals(fromUri) || (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
            return;
        // one answer per request
        cache.setStatusListener(null);
        if ((cacheState == CacheItem.CacheState.DOWNLOADED) || (cacheState == CacheItem.CacheState.READY))
            listener.onResultItem(new ResultItem(uri, cache.getCachedFilePath(uri)));
        else if (cacheState == CacheItem.CacheState.ERROR)
            listener.onResultError(context.getString(R.string.audio_download_failed), -1);
        else
            listener.onResultError(context.getString(R.string.audio_download_cancelled), -2);
    }
}
