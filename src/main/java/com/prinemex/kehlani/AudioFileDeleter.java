package com.prinemex.kehlani;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a thread of its own, then reports on the main thread whether it worked.
 */
public class AudioFileDeleter {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AudioFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override public void run() {
                        callback.onDeleted(success);
                    }
                });
            }
        }).start();
    }
}
