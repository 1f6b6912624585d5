/*
 * Lists the tracks of one playlist in a two-column grid and plays a tapped track, getting its file
 * through the bound audio cache service, which it points at this screen's own cache file. On a
 * first start it asks the playlist manager to load the saved playlist. A NOT_LOADED broadcast
 * makes it create an empty playlist and have the manager expand it from the track resource arrays
 * and save it, while LOADED and EXPANDED refill the grid. A tap sends the track's URL through a
 * ResultCallback whose listener hands a result's path to AudioService. A long press fills the info
 * fields and shows them in dialog 2, reading tags from the cached file behind progress dialog 3
 * when the cache has one.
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
public class Audioplayer_1590395183_feece84196 extends Activity
{
    /**
     * Handed to the playlist manager both for loading and as the file an expanded playlist is
     * saved to, so a later start loads what an earlier expand saved.
     */
    private static final String PLAYLIST_FILENAME = "feece84196_playlist";
    /**
     * Passed to switchCacheFile on connection so the cache service works with this screen's own
     * file.
     */
    private static final String CACHE_FILENAME = "feece84196_audio_cache";

    /**
     * The message of the last request that failed with -1 or -3.
     */
    String errorMessage;

    /**
     * Track info, filled by the info callbacks and shown by dialog 2.
     */
    String infoTitle = "", infoArtist = "", infoAlbum = "", infoYear = "", infoComment = "", infoUrl = "";
    /**
     * Set only after updateFields has built infoText, and cleared by resetInfo.
     */
    boolean infoReady;
    /**
     * The message of dialog 2, read only when onCreateDialog builds that dialog, so a new text
     * shows only after removeDialog(2).
     */
    private String infoText = "";

    /**
     * Null until the binding connects and again after the service is lost.
     */
    private AudioCacheApi cache;
    private TrackAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Runs on every connection, including a reconnect, so the cache always ends up on this
            // screen's file.
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            cache.switchCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter below admits only three actions, so the else branch handles LOADED and
            // EXPANDED.
            if (Audioplayer_1590395183_feece84196_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                // no saved playlist: start one, expand it from the track arrays and save it
                Audioplayer_1590395183_feece84196_PlaylistManager.setCurrentPlaylist(
                        new Playlist.Builder("feece84196", getString(R.string.app_name)).build());
                // An explicit intent carrying ACTION_EXPAND, so only the playlist manager gets it.
                Intent expandIntent = new Intent(Audioplayer_1590395183_feece84196_PlaylistManager.ACTION_EXPAND,
                        null, Audioplayer_1590395183_feece84196.this, Audioplayer_1590395183_feece84196_PlaylistManager.class);
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                // The four arrays are passed as resource ids and not as their contents.
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                // Saving after expanding lets the next start's load find the playlist instead of
                // getting NOT_LOADED again.
                expandIntent.putExtra(Audioplayer_1590395183_feece84196_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expandIntent);
            }
            else
            {
                // loaded or expanded
                adapter.setTracks(Audioplayer_1590395183_feece84196_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both listeners take the track from the tapped view's tag; the long-press one returns
        // true so the press is consumed.
        adapter = new TrackAdapter(view -> requestAudio((AudioItem) view.getTag()), view ->
        {
            showInfo((AudioItem) view.getTag());
            return true;
        });
        RecyclerView tracks = new RecyclerView(this);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);
        setContentView(tracks);

        // Registered before the load is started below, so a broadcast that comes back at once is
        // not missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1590395183_feece84196_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1590395183_feece84196_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1590395183_feece84196_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that also lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A recreated screen lists the playlist still in memory; a first start loads it (so does
        // a recreated one whose process, and so the playlist, is gone).
        Playlist playlist = Audioplayer_1590395183_feece84196_PlaylistManager.getCurrentPlaylist();
        // With no saved state, or with the playlist gone from memory, the playlist is loaded again
        // instead of reused.
        if ((savedInstanceState == null) || (playlist == null))
        {
            startService(Audioplayer_1590395183_feece84196_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
        else
        {
            adapter.setTracks(playlist.tracks);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and binding made in onCreate, in the same pairing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void requestAudio(AudioItem item)
    {
        // A new callback and listener for each tap, so a result is applied with the track that was
        // tapped.
        new ResultCallback(this, cache, new TrackResultListener(this, item)).request(item.url);
    }

    private void showInfo(AudioItem item)
    {
        // A track the cache does not have gets an info dialog built from the playlist entry alone,
        // with no file to read.
        if (!cache.isCacheAvailable(item.url))
        {
            new UncachedTrackInfo(this, item).run();
            return;
        }
        // Shown before the read starts; the listener and the failure runnable each remove it when
        // the read ends.
        showDialog(3);
        TrackInfoReader.read(cache.getCachedFilePath(item.url), new TrackInfoListener(this, item),
                new TrackInfoFailure(this));
    }

    /**
     * Applies a result: plays the cached file of the track.
     */
    static void applyResult(Audioplayer_1590395183_feece84196 activity, AudioItem item, ResultItem result)
    {
        // Only the result's path is sent; AudioService releases any earlier player before it plays
        // this file.
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path));
    }

    /**
     * Resets the track info.
     */
    static void resetInfo(Audioplayer_1590395183_feece84196 activity)
    {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = activity.infoComment = activity.infoUrl = "";
        activity.infoText = "";
        activity.infoReady = false;
    }

    /**
     * Updates the text of dialog 2 from the info fields: a line for each that has a value.
     */
    static void updateFields(Audioplayer_1590395183_feece84196 activity)
    {
        // Values and formats are matched by index, so they must keep the same order. Example: with
        // only a title and a URL set, infoText becomes two formatted lines joined by a newline.
        String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoUrl};
        int[] formats = {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_year, R.string.info_comment, R.string.info_url};
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].length() > 0)
            {
                // Each format string takes the value as its argument.
                lines.add(activity.getString(formats[i], values[i]));
            }
        }
        activity.infoText = TextUtils.join("\n", lines);
    }

    /**
     * Prepares the display: drops the dialog 2 of an earlier track, so that showDialog(2) makes it
     * anew with this one's text.
     */
    static void prepareDisplay(Audioplayer_1590395183_feece84196 activity)
    {
        // Without this, showDialog(2) would reuse the dialog built earlier with an older infoText.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The message is fixed when the dialog is built, from infoText as it is at that
            // moment.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3)
        {
            // Carries no text beyond its message; it stays open until removeDialog(3).
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Holds the activity and item for one request. Results are handed to applyResult together with
     * that item.
     */
    static final class TrackResultListener implements ResultCallback.ResultListener
    {
        final Audioplayer_1590395183_feece84196 activity;
        final AudioItem item;

        TrackResultListener(Audioplayer_1590395183_feece84196 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResultItem(ResultItem result)
        {
            Audioplayer_1590395183_feece84196.applyResult(activity, item, result);
        }

        @Override
        public final void onResultError(String errorMessage, int code)
        {
            switch (code)
            {
                // Only codes -3 and -1 record the message in errorMessage; every other code is ignored.
                case -3:
                case -1:
                    activity.errorMessage = errorMessage;
                    break;
            }
        }
    }

    static final class TrackInfoListener implements InfoCallback
    {
        final Audioplayer_1590395183_feece84196 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1590395183_feece84196 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo trackInfo)
        {
            // The progress dialog goes first, so it does not stay up behind the info.
            activity.removeDialog(3);
            Audioplayer_1590395183_feece84196.resetInfo(activity);
            activity.infoTitle = item.title;
            // With no tags read, artist, album and year are left empty, and updateFields then
            // writes no line for them.
            if (trackInfo != null)
            {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // The comment is always empty on this path, so its line never appears.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1590395183_feece84196.updateFields(activity);
            activity.infoReady = true;
            // Runs after updateFields and before showDialog(2), so the rebuilt dialog shows this
            // track's text.
            Audioplayer_1590395183_feece84196.prepareDisplay(activity);
            activity.showDialog(2);
        }
    }

    static final class UncachedTrackInfo implements Runnable
    {
        final Audioplayer_1590395183_feece84196 activity;
        final AudioItem item;

        UncachedTrackInfo(Audioplayer_1590395183_feece84196 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audioplayer_1590395183_feece84196.resetInfo(activity);
            // Dropping dialog 2 before the fields are set is enough, because the dialog is rebuilt
            // only at showDialog(2).
            Audioplayer_1590395183_feece84196.prepareDisplay(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1590395183_feece84196.updateFields(activity);
            activity.infoReady = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable
    {
        final Audioplayer_1590395183_feece84196 activity;

        TrackInfoFailure(Audioplayer_1590395183_feece84196 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // On failure the info fields stay as they were, and only a toast is shown.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
