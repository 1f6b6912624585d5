package com.prinemex.kehlani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME on its worker thread and registers the map under that name
 * before it broadcasts LOADED. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
        String action = "com.prinemex.kehlani.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.prinemex.kehlani.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.prinemex.kehlani.AudioCacheLoader.broadcast.ERROR";
        }
        Intent intentMsg = new Intent(action);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsg);
    }
}
