/*
 * Runs playlist work on the IntentService worker thread in response to started intents: it loads a
 * saved playlist under an age limit, expands the current playlist with string-array resources, and
 * saves it to a file. Each step writes a status both to a volatile field and to shared
 * preferences, so other components can poll it through the static getters. It then announces the
 * outcome with a local broadcast that carries that status name. The static currentPlaylist links
 * the actions: a load or an expansion sets it, and expansion and saving read it. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the reader, writer or expander the
 * worker is using.
 */
package com.prinemex.kehlani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590395183_feece84196_PlaylistManager extends IntentService {
    /**
     * Actions, broadcasts and the preferences file name all start with this prefix, while extras
     * use EXTRA_PREFIX below; receivers match on the full strings, so changing either prefix
     * renames those intents.
     */
    private final static String NAME_PREFIX = "com.prinemex.kehlani.Audioplayer_1590395183_feece84196.PlaylistManager";
    private final static String EXTRA_PREFIX = "com.prinemex.kehlani.PlaylistManager";

    public static final String ACTION_LOAD = NAME_PREFIX + ".action.LOAD";
    public static final String ACTION_CANCEL = NAME_PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = NAME_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = NAME_PREFIX + ".action.SAVE";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    public final static String BROADCAST_PLAYLIST_LOADED = NAME_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = NAME_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = NAME_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = NAME_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = NAME_PREFIX + ".broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file that holds the status under VALUE_STATUS; the
     * stored value outlives this service instance, so it shows the last status any instance set.
     */
    public final static String STORED_VALUES_NAME = NAME_PREFIX;
    public final static String VALUE_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers of the static accessors; a successful load or
     * expansion replaces it, and ACTION_EXPAND and ACTION_SAVE work on whatever it holds when
     * their intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds an explicit intent for this service; pass it to startService to load filename on the
     * worker thread.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395183_feece84196_PlaylistManager.class);
        intent.putExtra (Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of zero means the saved playlist is used however old it is.
        intent.putExtra (Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1590395183_feece84196_PlaylistManager()
    {
        super("Audioplayer_1590395183_feece84196_PlaylistManager");
    }

    /**
     * Adds the trailing dot, so the result is the start of every action and broadcast name defined
     * here.
     */
    public static String getNamePrefix() {
        return NAME_PREFIX + ".";
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * running service; it returns UNKNOWN until the first setStatus, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STORED_VALUES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(VALUE_STATUS)) {
            status = PlaylistStatus.valueOf (prefs.getString(VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt the saving of a playlist, since otherwise the saved
        // file will almost certainly be corrupt.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistIo != null) && (playlistIo.isReading() || playlistIo.isWriting())) {
                playlistIo.cancelMode = Playlist.PlaylistIo.CancelMode.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the reader and writer above.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents one at a time in arrival order on the worker thread, so a load, an
     * expansion and a save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing name fails at once with ERROR_LOADING; the error broadcast
                // carries the name only when it is not null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist (filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel that arrives during the read
                // wins even when a playlist was read, and that playlist never becomes current.
                if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentMsg = new Intent();
                        intentMsg.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees this playlist.
                        currentPlaylist = playlist;
                        intentMsg.putExtra(EXTRA_FILENAME, filename);
                        intentMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intentMsg);
                    }
                } else {
                    // A null result carries the status that loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent intentMsg = new Intent();
                    intentMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    intentMsg.putExtra(EXTRA_STATUS, status.name());
                    intentMsg.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentMsg);
                }
                return;
            }
            if (ACTION_EXPAND.equals (action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra gives 0, which names no resource, so getStringArray below
                    // throws Resources.NotFoundException out of this method.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not, since
                    // "".equals(null) is false; savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    final boolean saveExpandedAfterwards = !"".equals (filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Runs once. Each break skips to the checks below with expandedPlaylist still
                    // null, which they report as ERROR_EXPANDING; a cancel ends here.
                    do {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError (null, playlist.id);
                            return;
                        }
                        if (playlist == null) {
                            break;
                        }
                        final Resources res = getResources();
                        if (res == null) {
                            break;
                        }
                        // Kept in a field so onStartCommand and onDestroy can cancel it from the
                        // main thread while build runs here.
                        this.expander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
                        if (this.expander == null) {
                            break;
                        }

                        String[] files = res.getStringArray(filesArrayId);
                        String[] titles = res.getStringArray(titlesArrayId);
                        String[] descriptions = res.getStringArray(descriptionsArrayId);
                        String[] trackTypes = res.getStringArray(trackTypesArrayId);

                        // The expanded playlist keeps the id, title, annotation, image, creator
                        // and info of the current one; only the tracks come from the resource
                        // arrays.
                        this.expander.annotation = playlist.annotation;
                        this.expander.image = playlist.image;
                        this.expander.creator = playlist.creator;
                        this.expander.info = playlist.info;
                        expandedPlaylist = this.expander.setTracks (files, titles, descriptions, trackTypes).build();
                    } while (false);
                    // Checked after the loop, so a cancel during build reports CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentMsg = new Intent();
                            intentMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist; AudioService has already been handed it above.
                            currentPlaylist = expandedPlaylist;
                            intentMsg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intentMsg);
                        }
                        // The save runs on this same worker thread before the next queued intent,
                        // so the status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveExpandedAfterwards) {
                            // Set status to SAVING and then call the method that does the saving.
                            savePlaylist (expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    return;
                }
                // Reached when no playlist is current, for example when an expansion is requested
                // before any load has succeeded; playlistId is still null, so the error broadcast
                // carries neither name nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, or the name is empty or
                // missing, savePlaylist reports ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
                return;
            }
            // The cancel itself was applied in onStartCommand; this branch only consumes the
            // queued intent.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives and before the super call queues the
     * intent, so a cancel reaches work the worker thread is already doing instead of waiting
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.cancelMode = Playlist.PlaylistIo.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless a playlist was read, with the reason left in status; if opening is
     * cancelled or fails, it returns null without changing the status.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before opening so a cancel request can flag it during the read.
        playlistIo = new Playlist.PlaylistIo();
        if (playlistIo != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                long currentTime = System.currentTimeMillis();
                playlistIo.open(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    return playlist;
                }
                long age = currentTime - playlistIo.timestamp;
                // With a limit of 86400000 and a file stamped 25 hours ago, age is 90000000 and
                // the playlist is STALE; a stamp in the future gives a negative age and is also
                // STALE, while a limit of zero or less skips this check.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    // The saved playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // We have loaded a playlist from the saved file.
                playlist = playlistIo.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent runs its cancel check,
                // makes the playlist current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist (Playlist playlist, String filename) {
        // Rejects a missing playlist, or a null or empty name, before any file is touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }

        // Record that the save has started.
        setStatus(PlaylistStatus.SAVING);

        // Held in the field so onStartCommand can reach the writer; onDestroy leaves it alone
        // while the status is SAVING.
        playlistIo = new Playlist.PlaylistIo (playlist);
        if (playlistIo == null) {
            return;
        }
        try {
            playlistIo.write (this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved (filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * commit stores the value synchronously, so the new status is in place before any broadcast
     * that follows, and a receiver that calls getStatus sees it.
     */
    private void saveStatus (String keyname, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences (Audioplayer_1590395183_feece84196_PlaylistManager.STORED_VALUES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyname, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy agree; callers must
     * set the status before broadcasting, because the broadcasts carry status.name().
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus (Audioplayer_1590395183_feece84196_PlaylistManager.VALUE_STATUS, status);
    }

    /**
     * Sends the current status as the reason, so setStatus must come first; the filename and id
     * are added only when they are not null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intentMsg = new Intent();
        intentMsg.setAction(BROADCAST_ERROR);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtra (EXTRA_STATUS, status.name());
        if (null != filename) {
            intentMsg.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intentMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intentMsg);
    }

    private void broadcastSaved (String filename) {
        Intent intentMsg = new Intent();
        intentMsg.setAction(BROADCAST_PLAYLIST_SAVED);
        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);
        intentMsg.putExtra (EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intentMsg);
    }
}
