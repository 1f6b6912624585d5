package com.prinemex.kehlani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one: the map registered under
 * AUDIO_CACHE_FILENAME, or else the one in the file, gets KEY as downloaded at PATH and is written
 * to the file. SAVED and ERROR echo the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // started with startForegroundService, so it comes to the foreground at once
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (!"com.prinemex.kehlani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.prinemex.kehlani.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinemex.kehlani.extra.KEY");
        String action = "com.prinemex.kehlani.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // recorded through a map of its own and merged in, so the registered map's listeners,
            // which belong to the service's main thread, are not called from this thread
            AudioCacheMap update = new AudioCacheMap(1, null);
            update.setSize(key, cacheMap.getItem(key).size);
            update.setFilePath(key, intent.getStringExtra("com.prinemex.kehlani.extra.PATH"));
            update.setCached(key, true);
            update.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.merge(update);
            cacheMap.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.prinemex.kehlani.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent intentMsg = new Intent(action);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsg);
    }
}
