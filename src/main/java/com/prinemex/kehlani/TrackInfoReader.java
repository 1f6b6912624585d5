package com.prinemex.kehlani;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads the tags of a cached audio file on a thread of its own and answers on the main thread:
 * the callback gets artist, album and year, or null when the file has none of them; onFailure
 * runs when the file can't be read.
 */
final class TrackInfoReader {
    static void read(final String path, final InfoCallback callback, final Runnable onFailure) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo info = trackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                handler.post(() -> callback.onInfoLoaded(info));
            } catch (RuntimeException e) {
                handler.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                }
            }
        }).start();
    }

    private static TrackInfo trackInfo(String artist, String album, String year) {
        if ((artist == null) && (album == null) && (year == null))
            return null;
        TrackInfo info = new TrackInfo();
        info.artist = ((artist != null) ? artist : "");
        info.album = ((album != null) ? album : "");
        info.year = ((year != null) ? year : "");
        return info;
    }
}
