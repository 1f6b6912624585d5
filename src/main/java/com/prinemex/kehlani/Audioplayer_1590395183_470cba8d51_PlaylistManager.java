/*
 * Runs playlist jobs one at a time on a background worker: it loads a playlist from a file,
 * expands the last playlist with tracks from string-array resources, and saves the last playlist
 * to a file. onStartCommand handles cancel requests at once on the main thread, then hands each
 * intent to onHandleIntent, which picks the load, expand or save path by the intent's action.
 * Results go out as local broadcasts, and each step also writes a status to shared preferences so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. The static
 * lastPlaylist is shared by every instance: a successful load or expand replaces it, and expand
 * and save both start from it.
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

public class Audioplayer_1590395183_470cba8d51_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.prinemex.kehlani.Audioplayer_1590395183_470cba8d51";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, so senders and receivers must use these constants
	 * rather than building the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.prinemex.kehlani.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_FILENAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance; it is replaced after a successful load or
	 * expand, or through setLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand reads it from the main thread to cancel a
	 * running read or write.
	 */
	private volatile Playlist.PlaylistIo loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent; it is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1590395183_470cba8d51_PlaylistManager() {
		super("Audioplayer_1590395183_470cba8d51_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the specified file, whatever its age.
	 *
	 * @param context the context
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395183_470cba8d51_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, because staleness is tested only
		// when the limit is above 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; on cancel or
	 * failure it returns before any status is set, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistIo();
		if (loader != null) {
			try {
				// The time is taken before open, so the age counts from the moment the request
				// started.
				final long currentSystemTimeMillis = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				final long age = currentSystemTimeMillis - loader.timestamp;

				// With the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms ago
				// counts as stale and is not read; a negative age means the stamp is later than
				// now.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					// file is either "from the future" or stale
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf throws if the
	 * stored text is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains(PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to the error path; a
		// successful write returns early, so the error broadcast is sent only on failure.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistIo(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field, used by onDestroy and the broadcast extras, in step with the
	 * persisted copy that the static readers use.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFS_STATUS_KEY, newStatus);
	}

	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();

		savedIntent.setAction(Audioplayer_1590395183_470cba8d51_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a static status check made
				// later sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		final Intent errorIntent = new Intent();

		errorIntent.setAction(Audioplayer_1590395183_470cba8d51_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels with the error, so receivers can tell a cancel, a load error,
		// an expand error and a save error apart.
		errorIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, so every broadcast in onHandleIntent has a broadcaster
		// to use.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loader unless saving, and cancel any running expander
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.cancelMode = Playlist.PlaylistIo.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which fits in an int.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancel flag wins over the load result, so a playlist that was read is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// send broadcast
							final Intent loadedIntent = new Intent();

							loadedIntent.setAction(Audioplayer_1590395183_470cba8d51_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced before the broadcast, so receivers that
							// call getLastPlaylist get the new playlist.
							lastPlaylist = playlist;
							loadedIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_FILENAME, filename);
							loadedIntent.putExtra(
									Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						} else {
							// notify not loaded
							final Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction(Audioplayer_1590395183_470cba8d51_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							notLoadedIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from a snapshot of the static playlist, so a concurrent
				// setLastPlaylist does not change the source part way through.
				final Playlist expandingPlaylist = lastPlaylist;
				String expandingPlaylistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (expandingPlaylist != null) {
					expandingPlaylistId = expandingPlaylist.id;
					// A missing resource-id extra gives 0, which getStringArray rejects by
					// throwing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeds.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// Exits before building anything, so a cancel that arrived first leaves
					// lastPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrsResId);
								final String[] types = resources.getStringArray(typesResId);

								// The new playlist keeps the source's id, title and metadata; only
								// the tracks come from the four parallel resource arrays.
								expander.annotation = expandingPlaylist.annotation;
								expander.image = expandingPlaylist.image;
								expander.creator = expandingPlaylist.creator;
								expander.info = expandingPlaylist.info;
								playlist = expander.setTracks(files, titles, descrs, types).build();
							}
						}
					}
					// Outcomes are checked in order: a cancel beats a null result, and only a
					// non-null, uncancelled playlist counts as EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then the expanded playlist replaces
						// lastPlaylist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// send broadcast
							final Intent expandedIntent = new Intent();

							expandedIntent.setAction(Audioplayer_1590395183_470cba8d51_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							expandedIntent.putExtra(Audioplayer_1590395183_470cba8d51_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no playlist to expand, the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null lastPlaylist or a missing filename extra is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job already
		// running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistIo.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any expander that is still pending or
				// running.
				stopSelf();
			}
		}

		// The superclass still queues every intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
