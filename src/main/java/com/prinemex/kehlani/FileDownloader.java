package com.prinemex.kehlani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP, on its worker thread. The file is written next to its
 * target and moved in place when complete, so a failed or cancelled download leaves nothing behind.
 * Every broadcast echoes the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.prinemex.kehlani.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last cancel of each URI. A download of that URI requested at or before
     * it is cancelled, queued or running; a later request is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // a cancel is taken here, since a running download holds the worker thread; no stopSelf, which
    // would drop the downloads queued after it
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI"),
                    intent.getLongExtra("com.prinemex.kehlani.extra.TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI"));
        return ((cancelTime != null) && (cancelTime >= intent.getLongExtra("com.prinemex.kehlani.extra.TIMESTAMP", 0L)));
    }

    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override protected void onHandleIntent(Intent intent) {
        // nothing to do for a cancel, it took effect in onStartCommand
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.prinemex.kehlani.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");

        // without OVERWRITE a file already in place is kept, and counts as downloaded
        if (file.exists() && (!intent.getBooleanExtra("com.prinemex.kehlani.extra.OVERWRITE", false))) {
            broadcastManager.sendBroadcast(createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADING", intent));

        boolean cancelled = false;
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.prinemex.kehlani.extra.ACCEPT_HEADER");
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = ((contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.prinemex.kehlani.extra.UNACCEPTABLE_MIME_TYPES");

            if (responseCode != HttpURLConnection.HTTP_OK)
                errorMessage = getString(R.string.unable_to_download, fromUri, responseCode + " " + connection.getResponseMessage());
            else if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
                errorMessage = getString(R.string.unable_to_download, fromUri, mimeType);
            else {
                long totalBytes = connection.getContentLength(), progressBytes = 0L, progressTime = 0L;
                InputStream in = connection.getInputStream();
                try (FileOutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) >= 0; ) {
                        if (isCancelled(intent)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // at most four progress broadcasts a second
                        if (System.currentTimeMillis() - progressTime >= 250L) {
                            progressTime = System.currentTimeMillis();
                            Intent progress = createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.PROGRESS", intent);
                            progress.putExtra("com.prinemex.kehlani.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.prinemex.kehlani.extra.TOTAL_BYTES", totalBytes);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
                if ((!cancelled) && (!partFile.renameTo(file)))
                    errorMessage = getString(R.string.unable_to_download, fromUri, file.getPath());
            }
        } catch (IOException e) {
            errorMessage = getString(R.string.unable_to_download, fromUri, e.toString());
        } finally {
            // disconnecting closes the socket, so the rest of a cancelled answer is not waited for
            if (connection != null)
                connection.disconnect();
        }
        partFile.delete();

        if (cancelled)
            broadcastManager.sendBroadcast(createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.CANCELLED", intent));
        else if (errorMessage != null) {
            Intent error = createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.prinemex.kehlani.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(error);
        } else
            broadcastManager.sendBroadcast(createBroadcast("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADED", intent));
    }
}
