package com.prinemex.kehlani;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that cache file, on its worker thread.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the services that write cache files, on the audio cache's channel
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    // started with startForegroundService, so it comes to the foreground at once
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.prinemex.kehlani.AudioCacheSaver.broadcast.SAVED";
        // a map no longer registered under the name was withdrawn from saving
        if (cacheMap == null)
            action = "com.prinemex.kehlani.AudioCacheSaver.broadcast.CANCELLED";
        else {
            try {
                cacheMap.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.prinemex.kehlani.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent intentMsg = new Intent(action);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsg);
    }
}
