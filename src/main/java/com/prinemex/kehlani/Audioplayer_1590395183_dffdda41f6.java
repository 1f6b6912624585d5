/*
 * Binds the audio cache service, switching it to this screen's own cache file, and fills the track
 * grid from its playlist manager's broadcasts. When no saved playlist exists, it sets an empty one
 * current and starts the manager expanding it from the track resource arrays. A tap hands the
 * track's URL to a new ResultCallback whose listener starts AudioService on the result's path. A
 * long press either reads tags from the cached file or builds the info from the item alone. The
 * callbacks share the track fields, infoText and infoLoaded with onCreateDialog, which reads
 * infoText only when it builds dialog 2.
 */
package com.prinemex.kehlani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the tracks of its playlist in a grid, plays a tapped track once the audio
 * cache has it, and shows a track's info on a long press (dialog 3 while the tags are read, then
 * dialog 2).
 */
public class Audioplayer_1590395183_dffdda41f6 extends Activity {
    /**
     * Name the playlist manager loads from and is told to expand into, so both intents point at
     * the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "dffdda41f6_playlist";
    /**
     * Passed to switchCacheFile on every connect; it differs from the other player screen's name,
     * so each screen has its own cache file.
     */
    private static final String CACHE_FILENAME = "dffdda41f6_audio_cache";

    /**
     * The message of the last request that failed with -1 or -3.
     */
    String errorMessage;

    /**
     * Track info, filled by the info callbacks and shown by dialog 2.
     */
    String trackName = "", artist = "", album = "", year = "", comment = "", url = "";
    /**
     * False after resetInfo, and true once a callback has filled the fields and infoText of the
     * current track.
     */
    boolean infoLoaded;
    /**
     * Read by onCreateDialog only when dialog 2 is built, so a new text shows only after
     * removeDialog(2).
     */
    private String infoText = "";

    /**
     * Set only while the service is connected: null before onServiceConnected and after
     * onServiceDisconnected.
     */
    private AudioCacheApi cache;
    private TrackAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            cache.switchCacheFile(CACHE_FILENAME);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Of the three actions registered in onCreate, only PLAYLIST_NOT_LOADED takes this
            // branch; PLAYLIST_LOADED and PLAYLIST_EXPANDED both list the current playlist.
            if ("com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // no saved playlist: start one, expand it from the track arrays and save it
                Audioplayer_1590395183_dffdda41f6_PlaylistManager.setCurrentPlaylist(
                        new Playlist.Builder("dffdda41f6", getString(R.string.app_name)).build());
                Intent expandIntent = new Intent("com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.action.EXPAND",
                        null, Audioplayer_1590395183_dffdda41f6.this, Audioplayer_1590395183_dffdda41f6_PlaylistManager.class);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expandIntent.putExtra("com.prinemex.kehlani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            } else {
                // loaded or expanded
                adapter.setTracks(Audioplayer_1590395183_dffdda41f6_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    /**
     * The adapter is made before the receiver is registered, since onReceive calls setTracks on
     * it, and the receiver is registered before the load is started, so a local broadcast sent in
     * reply finds it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both listeners take the AudioItem from the view's tag; the long-press one returns true,
        // so the press is consumed and no click follows it.
        adapter = new TrackAdapter(view -> requestAudio((AudioItem) view.getTag()), view -> {
            showInfo((AudioItem) view.getTag());
            return true;
        });
        RecyclerView tracks = new RecyclerView(this);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);
        setContentView(tracks);

        IntentFilter filter = new IntentFilter("com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The connection arrives later on the main thread, so cache is still null when this line
        // returns.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A recreated screen lists the playlist still in memory; a first start loads it (so does
        // a recreated one whose process, and so the playlist, is gone).
        Playlist playlist = Audioplayer_1590395183_dffdda41f6_PlaylistManager.getCurrentPlaylist();
        if ((savedInstanceState == null) || (playlist == null))
            startService(Audioplayer_1590395183_dffdda41f6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        else
            adapter.setTracks(playlist.tracks);
    }

    @Override protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Each tap builds a new callback and listener tied to that item, so a late result of an
     * earlier tap still goes with its own track.
     */
    private void requestAudio(AudioItem item) {
        new ResultCallback(this, cache, new TrackResultListener(this, item)).request(item.url);
    }

    /**
     * Uncached tracks skip dialog 3 and the reader: UncachedTrackInfo shows dialog 2 at once with
     * the title and URL. For cached ones, dialog 3 stays up until TrackInfoListener or
     * TrackInfoFailure removes it.
     */
    private void showInfo(AudioItem item) {
        if (!cache.isCacheAvailable(item.url)) {
            new UncachedTrackInfo(this, item).run();
            return;
        }
        showDialog(3);
        TrackInfoReader.read(cache.getCachedFilePath(item.url), new TrackInfoListener(this, item),
                new TrackInfoFailure(this));
    }

    /**
     * Plays the cached file of a track.
     */
    static void applyResult(Audioplayer_1590395183_dffdda41f6 player, AudioItem item, ResultItem result) {
        // The result's path is played, not the item's URL; AudioService releases any running
        // player before it starts this one.
        player.startService(new Intent(AudioService.ACTION_PLAY, null, player, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path));
    }

    static void resetInfo(Audioplayer_1590395183_dffdda41f6 player) {
        // Every field is cleared before a callback fills in the new track, so none carries over
        // from an earlier one.
        player.trackName = player.artist = player.album = player.year = player.comment = player.url = "";
        player.infoText = "";
        player.infoLoaded = false;
    }

    /**
     * The text of dialog 2: a line for each info field that has a value.
     */
    static void updateFields(Audioplayer_1590395183_dffdda41f6 player) {
        // Values and formats are paired by index, so the two arrays must keep the same order.
        // Example: title Intro, URL a.mp3 and the rest empty give two lines, the title line then
        // the URL line, joined by one newline.
        String[] values = {player.trackName, player.artist, player.album, player.year, player.comment, player.url};
        int[] formats = {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_year, R.string.info_comment, R.string.info_url};
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < values.length; i++)
            if (values[i].length() > 0)
                lines.add(player.getString(formats[i], values[i]));
        player.infoText = TextUtils.join("\n", lines);
    }

    /**
     * Drops the dialog 2 of an earlier track, so that showDialog(2) makes it anew with this one's text.
     */
    static void prepareDisplay(Audioplayer_1590395183_dffdda41f6 player) {
        player.removeDialog(2);
    }

    /**
     * Activity calls this once per id and reuses the dialog after that, until removeDialog drops
     * it.
     */
    @Override protected Dialog onCreateDialog(int id) {
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        // Dialog 3 is a plain progress dialog; the three info callbacks each remove it.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards results for the item captured at construction to the player.
     */
    static final class TrackResultListener implements ResultCallback.ResultListener {
        final Audioplayer_1590395183_dffdda41f6 player;
        final AudioItem item;

        TrackResultListener(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
            player = audioplayer;
            this.item = item;
        }

        @Override
        public final void onResultItem(ResultItem result) {
            Audioplayer_1590395183_dffdda41f6.applyResult(player, item, result);
        }

        @Override
        public final void onResultError(String errorMessage, int resultType) {
            // Only result types -3 and -1 store the message. Other error types are ignored.
            if (resultType == -3 || resultType == -1) {
                player.errorMessage = errorMessage;
            }
        }
    }

    /**
     * Callback for a cached track whose tags were read; it drops dialog 3 before filling the
     * fields and showing dialog 2.
     */
    static final class TrackInfoListener implements InfoCallback {
        final Audioplayer_1590395183_dffdda41f6 player;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
            player = audioplayer;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(final TrackInfo info) {
            player.removeDialog(3);
            Audioplayer_1590395183_dffdda41f6.resetInfo(player);
            player.trackName = item.title;
            // A null info leaves artist, album and year blank, so the dialog shows only the title
            // and URL lines.
            if (info != null) {
                player.artist = info.artist;
                player.album = info.album;
                player.year = info.year;
            } else {
                player.artist = "";
                player.album = "";
                player.year = "";
            }
            player.comment = "";
            player.url = item.url;
            // infoText is built here, before showDialog(2), because the dialog reads it only when
            // it is created.
            Audioplayer_1590395183_dffdda41f6.updateFields(player);
            // infoLoaded is set before prepareDisplay and showDialog(2), which run after it.
            player.infoLoaded = true;
            // Removing dialog 2 right before showing it forces a rebuild; without it, the text of
            // the first track shown would be reused.
            Audioplayer_1590395183_dffdda41f6.prepareDisplay(player);
            player.showDialog(2);
        }
    }

    /**
     * Builds the info of a track that is not cached from its title and URL alone, on the thread
     * that called showInfo.
     */
    static final class UncachedTrackInfo implements Runnable {
        final Audioplayer_1590395183_dffdda41f6 player;
        final AudioItem item;

        UncachedTrackInfo(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
            player = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            Audioplayer_1590395183_dffdda41f6.resetInfo(player);
            // Dialog 2 is removed before the fields are set; that is fine, since it is built only
            // by showDialog below, after updateFields.
            Audioplayer_1590395183_dffdda41f6.prepareDisplay(player);
            player.trackName = item.title;
            player.artist = "";
            player.album = "";
            player.year = "";
            player.comment = "";
            player.url = item.url;
            Audioplayer_1590395183_dffdda41f6.updateFields(player);
            player.infoLoaded = true;
            player.showDialog(2);
        }
    }

    /**
     * Runs when the tags cannot be read: dialog 3 goes and a long toast shows, while the info
     * fields and infoLoaded keep what they held.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1590395183_dffdda41f6 player;

        TrackInfoFailure(Audioplayer_1590395183_dffdda41f6 audioplayer) {
            player = audioplayer;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
