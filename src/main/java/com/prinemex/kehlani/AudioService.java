package com.prinemex.kehlani;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one local audio file at a time, the one a player hands it with ACTION_PLAY. A newly
 * loaded or expanded playlist replaces the one that was playing, so what plays stops.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.prinemex.kehlani.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.prinemex.kehlani.extra.PATH";

    /**
     * The running instance, for the static hooks that the playlist managers call from their
     * worker threads.
     */
    private static volatile AudioService instance;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        stopPlaying();
    }

    static void onPlaylistExpanded(Playlist playlist) {
        stopPlaying();
    }

    private static void stopPlaying() {
        final AudioService service = instance;
        if (service != null)
            new Handler(Looper.getMainLooper()).post(service::stop);
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void play(String path) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_PATH));
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
