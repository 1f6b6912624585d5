package com.prinemex.kehlani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.kehlani.Playlist.PlaylistExpander;
import com.prinemex.kehlani.Playlist.PlaylistIo;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists on its
 * worker thread.
 * <p/>
 * Clients can get status on playlist operations by reading the status preference and listening
 * for various broadcasts related to playlists.
 */
public class Audioplayer_1590395183_dffdda41f6_PlaylistManager extends IntentService
{
    /**
     * The name of the preferences file to store persistent values for {@code PlaylistManager}
     */
    private static final String PREFS_FILE_NAME = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager";

    /**
     * Shared pref key for the manager's current status
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Used to send local broadcasts for playlist events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and can be read through the static getters
     * while the service is stopped. It is held only in memory and is lost when the process ends.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Status is also persisted in preferences. The ready-to-use currentPlaylist is only kept in memory.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Object used to load and save playlists to files
     */
    private volatile PlaylistIo loader;

    /**
     * Object used to expand a source playlist into a fully playable playlist
     */
    private volatile PlaylistExpander expander;

    /**
     * Flag to indicate that an operation should be cancelled (probably partway through) ASAP
     */
    private volatile boolean cancelled;

    /**
     * Broadcast: A playlist was loaded and set as the current playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast: PlaylistManager could not load the playlist for some reason. Could not find it on the file
     * device. Could not be parsed. Etc. The extras may contain the status and the filename of the playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast: A playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast: A playlist was expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast: PlaylistManager was unable to command as requested.
     */
    private static final String BROADCAST_ERROR = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.ERROR";

    /**
     * Action to load a playlist file
     * <p/>
     * Report when playlist is successfully loaded and set the current playlist.
     */
    private static final String ACTION_LOAD = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.action.LOAD";

    /**
     * Action to expand current playlist
     * <p/>
     * Report when the playlist is expanded and set the current playlist.
     */
    private static final String ACTION_EXPAND = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.action.EXPAND";

    /**
     * Action to save current playlist to disk
     * <p/>
     * Report when successfully saved
     */
    private static final String ACTION_SAVE = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.action.SAVE";

    /**
     * Action to cancel an operation ASAP
     */
    private static final String ACTION_CANCEL = "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names. Senders and receivers
     * must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.prinemex.kehlani.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.prinemex.kehlani.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prinemex.kehlani.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.prinemex.kehlani.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prinemex.kehlani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.kehlani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.kehlani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Value in milliseconds. Zero or less turns off the staleness check. When the extra is absent,
     * onHandleIntent uses a one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinemex.kehlani.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * If true, save the playlist immediately after expanding it. Playlist is saved to the file
     * specified by EXTRA_FILENAME
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.kehlani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The system instantiates the service through this no-argument constructor. The name passed up
     * is used for the IntentService worker thread.
     */
    public Audioplayer_1590395183_dffdda41f6_PlaylistManager()
    {
        super("Audioplayer_1590395183_dffdda41f6_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from a file.
     *
     * @param context            Gives access to context resources
     * @param playlistPathOrName Path or name of the playlist to load
     * @return Intent to be passed to startService()
     */
    static Intent createLoadIntent(Context context, String playlistPathOrName)
    {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1590395183_dffdda41f6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistPathOrName);
        // An explicit 0 overrides the one-day default in onHandleIntent, so loads started through
        // this intent never end in STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the name prefix used by PlaylistManager, followed by a dot.
     *
     * @return The name prefix
     */
    public static String getPreferencesName()
    {
        // Callers append their own key to this prefix, which already ends in the dot.
        return PREFS_FILE_NAME + ".";
    }

    /**
     * Get the status.preference setting
     *
     * @param context Context to access this service's preferences
     * @return The status. The preference holds the status as a String. This function converts
     * and returns it as enum
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // The stored string must exactly match a PlaylistStatus constant name, or valueOf
            // throws IllegalArgumentException. Renaming a constant makes previously stored values
            // unreadable.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the current in-memory playlist.
     *
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on, without needing a
        // running service.
        Audioplayer_1590395183_dffdda41f6_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this being set. onCreate always runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle cancellation request here since normal operation in onHandleIntent prevents access until
        // the operation completes
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The fields are volatile so the worker thread sees these changes between steps of a
            // running operation.
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = PlaylistIo.CancelMode.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued. onDestroy then cancels any active loader or expander work.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent treats ACTION_CANCEL
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not
        // cancelled here. Reads, and writes under any other status, are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isReading() || loader.isWriting())
            {
                // Cancel any file read or write in progress
                loader.cancelMode = PlaylistIo.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so this default applies only to intents
                // built some other way.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default maximum age is 1 day (86,400,000 ms)
                // A null or empty name fails before any file access. The error broadcast carries
                // ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null)
                {
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, and it is sent in EXTRA_STATUS.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null)
                {
                    final Intent fileLoadedIntent = new Intent();
                    fileLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    fileLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful load. FRESH was already
                    // set inside loadPlaylist.
                    currentPlaylist = playlist;
                    fileLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    fileLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(fileLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later assignment to the static field cannot change what is
                // being expanded.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                final String playlistId = sourcePlaylist.id;
                // All four extras must name string-array resources. A missing extra yields 0,
                // which getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped for an empty filename. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Kept in the field so onStartCommand and onDestroy can cancel it from
                        // other threads while build() runs.
                        expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Only the tracks come from resources; all other metadata is copied
                            // from the source playlist.
                            expander.annotation = sourcePlaylist.annotation;
                            expander.image = sourcePlaylist.image;
                            expander.creator = sourcePlaylist.creator;
                            expander.info = sourcePlaylist.info;
                            expanded = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result is used, so a cancelled expansion never replaces the
                // current playlist.
                if ((expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, and does so before the current
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        // Send to the broadcast receiver
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist()
                        // already see the expanded playlist.
                        currentPlaylist = expanded;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (expanded != null && saveAfterExpanding)
                    {
                        // Runs on the same worker thread after the broadcast. The status moves
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }

        }
    }

    /**
     * Load a playlist from file
     *
     * @param filename Playlist file to load
     * @param maxAgeMs If the file is older than this, don't use it and set the status to stale.
     *                 A value of 0 or less disables the check.
     * @return The newly loaded playlist or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;
        loader = new PlaylistIo();
        if (loader != null)
        {
            try
            {
                // Time is taken before the read, so the read's duration does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed read returns null and does not change the status here.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long fileAge = now - loader.timestamp;
                    // Example: with maxAgeMs 86,400,000, a file modified 90,000,000 ms before now
                    // is STALE. A modification time in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs))
                    {
                        // File is stale, or its age is invalid
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh loads, never for stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist to disk
     *
     * @param playlist The playlist to save
     * @param filename Playlist file to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input is rejected before a writer is created. The error broadcast carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field so onDestroy can see whether a write is in progress.
        loader = new PlaylistIo(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.write(this, filename);
            // SAVED is set only after write returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent fileSavedIntent = new Intent();
        fileSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(fileSavedIntent);
    }

    /**
     * Set the playlist manager status
     *
     * @param newStatus The status to set
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated for this instance first, then persisted so other components can
        // read it through readStatus.
        status = newStatus;
        putStatusPref(PREF_STATUS, newStatus);
    }

    //// HELPERS ////

    /**
     * Broadcast a playlist error. Also specify the playlist ID that had the problem if available
     *
     * @param filename   Playlist filename on disk
     * @param playlistId Playlist ID, or null
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Persist a playlist manager status
     *
     * @param key    The key to use
     * @param status The status to save. This sets the value for the preference
     */
    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Get the current playlist
     *
     * @return The current in-memory playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /************************************************ STATIC HELPERS ********************************************************/

    /**
     * Identify if the playlist manager is expanding a playlist or not
     *
     * @param context Context to access this service's preferences
     * @return true if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted value, which is the last status written, possibly by an earlier
        // process.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Identify if the playlist manager is loading or expanding a playlist or not
     *
     * @param context Context to access this service's preferences
     * @return true if a playlist is currently being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as loading.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Identify if the playlist manager is saving the current playlist, expanding a playlist, or not
     *
     * @param context Context to access this service's preferences
     * @return true if a playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as saving.
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

}
