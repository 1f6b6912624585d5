/*
 * Runs as an Android service that keeps a map from audio URIs to local files, starts downloads
 * into it, and has separate loader and saver services read and write that map as a named file. The
 * current map (cache) and its name (currentFilename) are the state every public method and start
 * action works on. Results from the loader, saver, updater and downloader come back as local
 * broadcasts to four inner receivers registered in onCreate. These receivers update the map, clear
 * the loaderFilename and saverFilename guards, and release the foreground notification when
 * activeDownloads reaches zero. The saver intent carries only a filename, so the map is put into
 * the static cacheMaps registry under that name just before the saver starts.
 */
package com.prinemex.kehlani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory storage of available audio files with persistent file based backup.
 *
 * The cache map is saved and loaded by background services, audio files are
 * downloaded by the file downloader service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Action strings matched in onStartCommand; the SET_ITEM, DOWNLOAD and DELETE actions handled
     * there are written as inline literals instead of constants.
     */
    private static final String ACTION_START = "com.prinemex.kehlani.AudioCache.action.START",
                                ACTION_SAVE_CACHE = "com.prinemex.kehlani.AudioCache.action.SAVE_CACHE",
                                ACTION_LOAD_CACHE = "com.prinemex.kehlani.AudioCache.action.LOAD_CACHE";
    /**
     * Preferences file holding the "notfound_"+filename flags that markFileNotFound writes and
     * mergeAndDeleteCache reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static registry of maps by filename, shared by every instance and created lazily on the
     * first putCacheMap; it stays null until then, which getCacheMap allows for.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Assigned in onCreate; every broadcast helper and cacheItemListener use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty string means "none": no current file, nothing queued, or no load or save in flight.
     * loaderFilename and saverFilename start as null and are set to "" in onCreate.
     */
    private String currentFilename = "", queuedFilename = "", loaderFilename, saverFilename;
    /**
     * Optional outside listener; cacheItemListener calls it after sending its own STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheStatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads this service counts as its own; created lazily and set back to null
     * once emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of showForegroundNotification calls not yet matched by a finish, cancel or error.
     * Each receiver decrements it and clamps it at zero; at zero it saves a dirty cache and leaves
     * the foreground state.
     */
    private int activeDownloads;

    /**
     * Millisecond clocks for dirtiness. Example: a change at 1000 and a save started at 1200 give
     * lastSaveTime 1200 on SAVED, so the cache is clean; a change at 1300 during that save leaves
     * it dirty.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * Receives the outcome of deletions made by the map itself and turns each one into a DELETED
     * broadcast or an ERROR broadcast carrying the localized message.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built before onCreate with no status listener; onCreate attaches cacheItemListener to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Each reported status change marks the cache dirty through lastChangeTime, which is what
     * hasUnsavedChanges and saveIfChanged test. It also broadcasts the state name with the URI and
     * then notifies the outside listener.
     */
    private AudioCacheStatusListener cacheItemListener = new AudioCacheStatusListener() {
        @Override public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prinemex.kehlani.extra.STATUS", cacheState.name());
            intent.putExtra("com.prinemex.kehlani.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fromUri, cacheState);
        }
    };

    /**
     * The capacity of each AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        // Fixed at 1024 for the field initializer, onCreate and openCache alike.
        return 1024;
    }

    /**
     * startForeground always uses the same notification id, so later calls replace the one
     * notification; only the counter records how many downloads it stands for.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry instead, which also keeps
     * nulls out of the ConcurrentHashMap, since it rejects them.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null)
                cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Sets a persistent flag so that mergeAndDeleteCache does not request this file again; apply
     * writes it asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing while a save of the same name is in flight. Otherwise it registers the map
     * before starting the saver, because the intent carries only the name. saveStartTime is
     * recorded so the SAVED handler can advance lastSaveTime. ContextCompat starts it as a
     * foreground service on newer platforms.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cacheMap != null) && (!filename.equals(saverFilename))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
                saverFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When no map is registered for the name, it creates an empty one, registers it and asks the
     * loader to fill it. Otherwise it adopts the registered map and rewires its listeners to this
     * service. In both cases currentFilename changes at once, before any load finishes, and the
     * loader receiver applies LOADED only for that name.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // The previous map is dropped here unless it was registered earlier, as
            // switchCacheFile does before calling in.
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            cache.statusListener = cacheItemListener;
            putCacheMap(filename, cache);
            // Skipped by loadFile when the same name is already loading.
            loadFile(filename);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = cacheItemListener;
            // if merge specified, copy in currently defined items
            if ((merge) && (cache != null) && (cacheMap != cache))
                cacheMap.merge(cache);
            // From here on every accessor and setter works on the registered map.
            cache = cacheMap;
        }
        // Downloads started from now on carry this name, and the downloader receiver uses it to
        // decide which broadcasts belong to the current map.
        currentFilename = filename;
    }

    /**
     * Saves only under currentFilename and only when dirty; startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent by downloadFile when a cached item's file still exists on disk and nothing is
     * downloaded.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FROM_URI", fromUri);
        intent.putExtra("com.prinemex.kehlani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache is dirty when a status change came after the last confirmed save. lastSaveTime
     * moves, to the time that save started, only when the saver reports SAVED for saverFilename.
     */
    private boolean hasUnsavedChanges() {
        // Both clocks start at zero, so a service that has seen no status change and no load
        // reports false.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so PROGRESS updates leave their text and progress on it; downloadFile
     * resets the text to "" before building. The channel id must match the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this saves whatever map cache holds under the given name, dirty or
     * not.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI twice still takes one removal to clear it.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Starts the loader unless this name is already loading. The loader receiver clears
     * loaderFilename on CANCELLED, on a non-merge FILE_NOT_FOUND or ERROR, and on a LOADED that
     * matches currentFilename.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(intent);

                // if this was the queued filename, clear it, it is being loaded
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * Holds one listener; a new call replaces the old one and null detaches it.
     */
    public final void setStatusListener(AudioCacheStatusListener listener) {
        this.listener = listener;
    }

    /**
     * This setter and the ones that follow do nothing once onDestroy has set cache to null.
     */
    public final void setItemSize(String uri, int size) {
        if (cache != null)
            cache.setSize(uri, size);
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
        if (cache != null)
            cache.setSizeAndState(uri, size, state);
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    /**
     * Sent for downloads finished against the current map and for updater SAVED results for other
     * maps.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FROM_URI", fromUri);
        intent.putExtra("com.prinemex.kehlani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null)
            cache.setCached(uri, flag);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false for an empty URI, a missing map or no network. Only a
     * started download increments activeDownloads and adds the URI to pendingDownloads.
     */
    public final boolean downloadFile(String uri, boolean isOverWrite, boolean isAutoPlay, PendingIntent autoPlayIntent) {
        // A second request for a pending URI starts no second download and leaves the counter
        // alone.
        if (isPendingDownload(uri))
            return true;

        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // if no overwrite requested and already in cache, leave early
            if (!isOverWrite) {
                // The cached flag alone is not trusted; the file must also still exist, otherwise
                // the item is downloaded again.
                if (cache.isCached(uri)) {
                    String toPath = cache.getFilePath(uri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cache.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, toPath);
                        return true;
                    }
                }
            }
            // Without a network the item's state is left as it was and the method returns false.
            if (NetworkUtils.isAvailable()) {
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // Reached for overwrites, uncached items, and cached items whose file is gone; a
                // fresh path is created and stored before the intent reads it back from the map.
                String filePath = cache.createFilePath(uri);

                cache.setFilePath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prinemex.kehlani.extra.FROM_URI", uri);
                intent.putExtra("com.prinemex.kehlani.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.prinemex.kehlani.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.prinemex.kehlani.extra.AUTOPLAY", isAutoPlay);
                // If currentFilename changes before the download ends, this name no longer
                // matches, and the result is routed to AudioCacheUpdater to mark the item in this
                // older file.
                intent.putExtra("com.prinemex.kehlani.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.prinemex.kehlani.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    intent.putExtra("com.prinemex.kehlani.extra.AUTOPLAY_INTENT", autoPlayIntent);

                // don't overwrite, and don't accept an html page as the audio file
                intent.putExtra("com.prinemex.kehlani.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.prinemex.kehlani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The notification and the pending entry are added only after the downloader has
                // been asked to start, so an early return leaves neither behind.
                startService(intent);

                // shown only for a download started here, whose end releases it
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    /**
     * Shared by mapListener and the deleteCachedFile callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FROM_URI", fromUri);
        intent.putExtra("com.prinemex.kehlani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE extra; used for saver and loader
     * failures and for download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the loader receiver then
     * folds it into the current map and deletes it. The filename must not be null. Files flagged
     * as not found and the current file are skipped. loaderFilename is not set, so this load does
     * not block loadFile.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            // if not available or not found earlier, load the audio cache file
            boolean attempted = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                    attempted = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
            if ((!attempted) && (!filename.equals(currentFilename))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);

                intent.putExtra("com.prinemex.kehlani.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error broadcast carrying both a message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.prinemex.kehlani.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example with currentFilename "a" and a switch to "b": "a" is registered and saved, then
     * openCache("b") finds no map, makes an empty one and loads "b". The filename must not be
     * null. With cache null, after onDestroy, it skips straight to openCache.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            // make sure a file is available
            if (cache != null) {
                // don't fetch if already fetched
                if (filename.equals(currentFilename)) {
                    // Re-selecting the current file neither saves nor reloads it.
                    return;
                }

                // without a current filename, merge the current items into the new cache
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // With no file chosen yet, the items gathered so far are merged into the new
                    // file's map instead of being saved under an empty name.
                    openCache(filename, true);
                    return;
                }

                // save the older file first
                putCacheMap(currentFilename, cache);
                // The save runs in the background while the new file opens; its SAVED result is
                // matched against saverFilename, not currentFilename.
                saveFile(currentFilename);
            }
            openCache(filename, false);
        }
    }

    /**
     * Null-safe, so it is false before the first download and after the set has been emptied.
     */
    final boolean isPendingDownload(String uri) {
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * Same as a DOWNLOAD action without overwrite or autoplay.
     */
    public final boolean requestDownload(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Only sends the downloader a cancel request. The item's CANCELLED state and the counter
     * release happen when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState cacheState = cache.getState(uri);
            // Items in any other state, including unknown URIs, are left alone.
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.prinemex.kehlani.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prinemex.kehlani.extra.FROM_URI", uri);
                intent.putExtra("com.prinemex.kehlani.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prinemex.kehlani.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires a network and the cached flag. It returns true whenever those hold, even if the
     * path is empty or the asynchronous delete later fails. The deletion outcome is reported
     * through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCachedFile(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0) && NetworkUtils.isAvailable() && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // the map the item is in, which onDestroy does not clear
                    final AudioCacheMap cacheMap = cache;
                    AudioFileDeleter deleter = new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {
                        @Override public void onDeleted(boolean success) {
                            if (success) {
                                // Uses the captured map, so a switchCacheFile before the callback
                                // still updates the map the item came from.
                                cacheMap.setCached(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    // The deletion runs asynchronously; this method returns before the callback
                    // fires.
                    deleter.execute(path);
                } else {
                    // With the file already gone, the flag and state are reset at once and no
                    // DELETED broadcast is sent.
                    cache.setCached(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        return ((cache != null) ? cache.getItem(uri) : CacheItem.empty());
    }

    public final boolean hasCacheItem(String uri) {
        return ((cache != null) && cache.contains(uri));
    }

    public final boolean isCacheAvailable(String uri) {
        return ((cache != null) && cache.isCached(uri));
    }

    public final String getCachedFilePath(String uri) {
        return ((cache != null) ? cache.getFilePath(uri) : "");
    }

    /**
     * Looks up the URI that a stored file path belongs to; returns "" without a map.
     */
    public final String getCacheKey(String filePath) {
        return ((cache != null) ? cache.getKey(filePath) : "");
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so receivers tell them apart only by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.kehlani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // binder class accessing the service itself
    @Override public IBinder onBind(Intent intent) {
        // The binder hands clients this service instance, so they call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * The order matters: the broadcast manager comes first because listeners and receivers use it.
     * NetworkUtils gets a context before any availability check, and the map directory is set
     * before any file path is created.
     */
    @Override public void onCreate() {
        super.onCreate();

        // initialize broadcast manager, notification manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkUtils.setContext(this);
        // One static directory, "audio" under the app's internal files directory, is used for all
        // maps.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());

        // create the notification channel, required in O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required on newer platforms before the foreground notification can be shown; the id
            // matches getNotificationBuilder. The channel is low importance, with no lights,
            // vibration or badge, and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize empty cache instance
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            // Normally the field initializer has already built the map; it is replaced here only
            // if it is null or the shared EMPTY instance.
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cache.statusListener = cacheItemListener;

        // create a receiver for handling download events
        if (downloaderReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive handles; all of them
            // are local broadcasts through LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinemex.kehlani.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prinemex.kehlani.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.kehlani.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // create a receiver for handling save events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinemex.kehlani.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prinemex.kehlani.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinemex.kehlani.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty saverFilename means no save is running; startSaver and the saver
                // receiver compare against it.
                saverFilename = "";
            }
        }

        // create a receiver for handling load events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinemex.kehlani.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinemex.kehlani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prinemex.kehlani.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.kehlani.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loaderFilename means no load is running; loadFile and the loader
                // receiver compare against it.
                loaderFilename = "";
            }
        }

        // create a receiver for handling update tasks
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinemex.kehlani.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prinemex.kehlani.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prinemex.kehlani.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // save any existing data to the persistent storage
    @Override public void onDestroy() {
        // Receivers are unregistered first, so results of loads, saves and downloads still running
        // are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // clean up cache manager, save the file if changed
        saveIfChanged();

        // if an instance exists, clear listener handles
        if (cache != null) {
            // saveIfChanged has already run with the map and reset saverFilename, so a dirty map
            // is saved again even if a save was in flight. The listeners are then detached because
            // the map may stay referenced by cacheMaps after the service is gone.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        // From here on the accessors return defaults and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    // handle startup and other commands passed in to this service in the background by the system
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // process the service task
        String action = intent.getAction();

        // The intent and its action are dereferenced without checks, so every start request must
        // carry an action; START_NOT_STICKY keeps the system from restarting the service after a
        // kill and delivering a null intent.
        if (action.equals(ACTION_START)) {
            // start - nothing to do here

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // save the cache file
            String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
            // Without an explicit name it falls back to the current file; if both are empty,
            // startSaver receives an empty or null name and does nothing.
            if ((filename == null) || (filename.length() == 0))
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            boolean isOnlyIfChanged = intent.getBooleanExtra("com.prinemex.kehlani.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally.
            if ((!isOnlyIfChanged) || hasUnsavedChanges())
                saveFile(filename);

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // load audio cache
            String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            // The result is applied only if the name equals currentFilename when LOADED arrives.
            loadFile(filename);

        } else if (action.equals("com.prinemex.kehlani.AudioCache.action.SET_ITEM")) {
            // nothing to do for setting an item

        } else if (action.equals("com.prinemex.kehlani.AudioCache.action.DOWNLOAD")) {
            // download audio file/url, add to cache
            String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
            boolean isOverWrite = intent.getBooleanExtra("com.prinemex.kehlani.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.prinemex.kehlani.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prinemex.kehlani.extra.AUTOPLAY_INTENT");
            // Extras that are absent default to false or null, which gives a plain,
            // non-overwriting download.
            downloadFile(fromUri, isOverWrite, isAutoPlay, autoPlayIntent);

        } else if (action.equals("com.prinemex.kehlani.AudioCache.action.DELETE")) {
            // delete audio file/url from cache
            String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // After a kill the service is recreated only for new start requests.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // create a receiver for handling tasks after saving audio cache update results
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a
         * download finishes for a file other than the current one. SAVED relays autoplay and sends
         * DOWNLOADED. CANCELLED and ERROR only release the counter for URIs still pending and send
         * no broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.prinemex.kehlani.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                // cache item set as downloaded by the updater, send local broadcast too
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.prinemex.kehlani.extra.PATH");

                    // check if should auto play w/ this cache
                    boolean isAutoPlay = intent.getBooleanExtra("com.prinemex.kehlani.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prinemex.kehlani.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so autoplay is skipped
                                // without any error broadcast.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // if from own processing pipeline, call pipeline notification
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give 2; the first finish gives 1 and the
                        // notification stays; the second gives 0, saves a dirty cache and stops
                        // the foreground state, removing the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                        // otherwise just forward the message to clients, but don't update the notification or stop the foreground process
                    } else
                        broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.prinemex.kehlani.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                // only respond to own updates, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.KEY");
                // URIs this service does not count as pending are ignored, since no notification
                // slot was taken for them.
                if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.prinemex.kehlani.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                // only respond to own updates, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // create a receiver for handling tasks after saving audio cache results
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Reacts only to the save named in saverFilename; broadcasts for any other name, such as a
         * superseded save, are ignored. Every outcome clears the guard and then loads a queued
         * file, if one is set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.prinemex.kehlani.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFilename))) {
                    // changes made while the save ran may not be in it, so they stay unsaved
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.prinemex.kehlani.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.prinemex.kehlani.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    saverFilename = "";

                    // check if there is a queued filename to be loaded after saving file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // loadFile clears queuedFilename itself when it starts a load; the reset
                        // below also covers the case where loadFile skipped because the same name
                        // was already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinemex.kehlani.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFilename))) {
                    // lastSaveTime is left unchanged, so the cache stays dirty and the next
                    // saveIfChanged writes it again.
                    broadcastCancelled(filename);
                    saverFilename = "";

                    // check if there is a queued filename to be loaded after saving file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinemex.kehlani.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFilename))) {
                    // As with a cancel, the cache remains dirty after a failed save.
                    broadcastError();
                    saverFilename = "";

                    // check if there is a queued filename to be loaded after saving file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // create a receiver for handling tasks after loading audio cache results
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. Ordinary loads count only if they match currentFilename or
         * loaderFilename. Merge-and-delete results are told apart by the MERGE_AND_DELETE extra
         * echoed back from the request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.prinemex.kehlani.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // if merge & delete, merge filename with current cache and delete this filename
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.kehlani.extra.MERGE_AND_DELETE", false);
                    // The map registered under the loaded name becomes the current map. The
                    // current items are first merged into it; which entry wins for a URI shared by
                    // both is decided by merge. The old file is then deleted and forgotten.
                    if (mergeAndDelete) {
                        // check filename against current, don't merge self
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            // If the loader registered no map under this name, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.mapListener = mapListener;
                                    cacheMap.statusListener = cacheItemListener;
                                    // copy in currently defined items
                                    if ((cacheMap != cache) && (cache != null))
                                        cacheMap.merge(cache);
                                    cache = cacheMap;
                                    // The merged map is registered under the current name; with an
                                    // empty currentFilename, putCacheMap ignores it.
                                    putCacheMap(currentFilename, cache);
                                }

                                // delete the cached filename
                                File cachedFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the cache file is expected to live.
                                String cachePath = cachedFile.getAbsolutePath();
                                if (cachedFile.exists()) {
                                    AudioFileDeleter deleter = new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {
                                        @Override public void onDeleted(boolean success) {
                                        }
                                    });
                                    // The callback ignores the outcome, and the not-found flag
                                    // below is set either way, so this file is not requested
                                    // again.
                                    deleter.execute(cachePath);
                                }
                                // Removing the registry entry afterwards leaves the merged map
                                // reachable only under the current name.
                                markFileNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);

                                // Marks the cache dirty so the merged items are written under
                                // currentFilename by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // if matches what was last requested to be loaded, open & broadcast
                        if (filename.equals(currentFilename)) {
                            // Merging keeps items added while the load ran, such as downloads
                            // started on the fresh empty map that openCache created, whenever the
                            // registered map differs from cache.
                            openCache(filename, true);

                            // if this was the queued filename, clear it, it is now loaded
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            // The loaded map has not been written under any other state yet, so it
                            // is marked dirty to be saved at the next check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Only a load of the current file clears the guard here; a LOADED for
                            // any other name is ignored.
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.prinemex.kehlani.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                // broadcast cancelled only if matches filename requested to be loaded
                if ((filename != null) && (filename.equals(loaderFilename))) {
                    // Cancellations of merge-and-delete loads do not match loaderFilename and are
                    // dropped.
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.prinemex.kehlani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                // file not found, just broadcast an error back
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                // if merge & delete, store file not found so as not to requery this file on next boot
                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.kehlani.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, the flag stops mergeAndDeleteCache from asking for this
                // file again, and nothing is broadcast.
                if (mergeAndDelete)
                    markFileNotFound(AudioCacheService.this, filename);
                // otherwise if matches what was last requested to be loaded, broadcast error
                else {
                    // A missing current file is reported as a generic error, and the map stays as
                    // openCache created it.
                    if ((filename != null) && (filename.equals(loaderFilename))) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.prinemex.kehlani.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.prinemex.kehlani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.kehlani.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads are ignored and set no flag, so a later
                // mergeAndDeleteCache tries again.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loaderFilename))) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    // create a receiver for handling local broadcasts from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader broadcasts. A result is applied to the current map when it was
         * requested under currentFilename (processed) or when the map already lists the URI.
         * Example: a download started under "a" finishing after a switch to "b" that also lists
         * the URI updates "b", and the updater marks it in "a".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.prinemex.kehlani.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes this false, so only URIs already in the
            // current map are handled.
            boolean processed = ((cacheFilename != null) && (cacheFilename.equals(currentFilename)));

            if ("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                // only respond to own download progress updates, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
                // relies on cache being non-null, which holds while the receiver is registered,
                // because onDestroy unregisters it before clearing cache.
                if ((fromUri != null) && (fromUri.length() > 0) && (processed || (cache.contains(fromUri)))) {
                    String toPath = intent.getStringExtra("com.prinemex.kehlani.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending so that its finish, cancel or error broadcast releases
                    // a counter slot.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.prinemex.kehlani.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.prinemex.kehlani.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.prinemex.kehlani.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.prinemex.kehlani.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                // only respond to own download updates for this cache file, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (processed || (cache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.prinemex.kehlani.extra.TO_PATH");
                        // The cached flag is set before the state change, so a listener reacting
                        // to DOWNLOADED already sees the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // check if should auto play w/ this cache
                        boolean isAutoPlay = intent.getBooleanExtra("com.prinemex.kehlani.extra.AUTOPLAY", false);
                        if (isAutoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prinemex.kehlani.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because the removal would make
                        // isPendingDownload false.
                        boolean updateNotification = ((processed) || (isPendingDownload(fromUri)));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Sent whether or not a counter slot was released.
                        broadcastDownloaded(fromUri, toPath);

                        if (updateNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if not from active cache file, then start task that sets cache item filename downloaded
                    if (!processed) {
                        // Runs for every download that was not requested under the current file,
                        // whether or not the current map also lists the URI; AudioCacheUpdater's
                        // result comes back to AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.prinemex.kehlani.extra.TO_PATH");
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            // Carries all of the downloader's extras, so autoplay settings reach
                            // the updater and come back in its SAVED broadcast.
                            Intent updaterIntent = new Intent("com.prinemex.kehlani.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // Overrides the copied extras with the target file, the key and the
                            // path that the updater receiver reads back.
                            updaterIntent.putExtra("com.prinemex.kehlani.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.prinemex.kehlani.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.prinemex.kehlani.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else if ("com.prinemex.kehlani.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (processed || (cache.contains(fromUri)))) {
                    long progressBytes = intent.getLongExtra("com.prinemex.kehlani.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.prinemex.kehlani.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.prinemex.kehlani.extra.TO_PATH");

                    // show only the file name of the target path
                    String filename = "";
                    if (toPath != null) {
                        // Example: "/x/audio/abc.mp3" shows "abc.mp3"; a path without '/' falls
                        // back to '\\', a path with neither is shown whole, and a null path shows
                        // "".
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        filename = ((index >= 0) ? toPath.substring(index + 1) : toPath);
                    }

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted; the long byte counts
                    // are narrowed to int.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.prinemex.kehlani.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                // only respond to own download updates for this cache file, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (processed || (cache.contains(fromUri)))) {
                    // The state is set for any handled URI; the counter is released only for
                    // downloads this service started or saw start.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Computed before the removal below, which would otherwise make
                    // isPendingDownload false.
                    boolean updateNotification = ((processed) || (isPendingDownload(fromUri)));

                    if (updateNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prinemex.kehlani.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                // only respond to own download updates for this cache file, do not respond to other cache updates
                String fromUri = intent.getStringExtra("com.prinemex.kehlani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (processed || (cache.contains(fromUri)))) {
                    // The state is set before the broadcast, so clients reacting to the error
                    // already see ERROR for the URI.
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.prinemex.kehlani.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URI; otherwise the
                    // generic error, which has no file, is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // broadcast locally a download error
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.prinemex.kehlani.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.prinemex.kehlani.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.prinemex.kehlani.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // if pending download finished with an error, decrement active downloads & cancel notification if processed (was created)
                    boolean updateNotification = ((processed) || (isPendingDownload(fromUri)));

                    // Same release path as a finish or cancel: remove from pending, decrement, and
                    // at zero save a dirty cache and leave the foreground state.
                    if (updateNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
