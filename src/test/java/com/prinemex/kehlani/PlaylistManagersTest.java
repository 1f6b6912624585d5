/*
 * Tests each of three playlist manager services by starting it with intents on an AndroidHost and
 * watching both the local broadcasts it sends and the status it stores. Each parameter row gives a
 * manager's name fragment and class, a function that reads its status from the app, and a setter
 * and getter for its current playlist. setUp registers one receiver for the five broadcast names
 * under that manager's prefix. start clears what was collected, starts the service and waits for
 * one named broadcast. Cases first set the playlist or write files into the app's files folder,
 * then check broadcast extras, status and the resulting playlist.
 */
package com.prinemex.kehlani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three playlist managers, each started by intents as Android starts it and watched through
 * its broadcasts and its stored status. Every case runs over each manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one prefix for all three managers, while action and broadcast names use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.prinemex.kehlani.PlaylistManager.extra.";

    /**
     * The "{0}" pattern labels each parameterized run with the manager's name fragment.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                manager("470cba8d51", Audioplayer_1590395183_470cba8d51_PlaylistManager.class,
                        Audioplayer_1590395183_470cba8d51_PlaylistManager::readStatus,
                        Audioplayer_1590395183_470cba8d51_PlaylistManager::setLastPlaylist,
                        Audioplayer_1590395183_470cba8d51_PlaylistManager::getLastPlaylist),
                manager("dffdda41f6", Audioplayer_1590395183_dffdda41f6_PlaylistManager.class,
                        Audioplayer_1590395183_dffdda41f6_PlaylistManager::readStatus,
                        Audioplayer_1590395183_dffdda41f6_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590395183_dffdda41f6_PlaylistManager::getCurrentPlaylist),
                manager("feece84196", Audioplayer_1590395183_feece84196_PlaylistManager.class,
                        Audioplayer_1590395183_feece84196_PlaylistManager::getStatus,
                        Audioplayer_1590395183_feece84196_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1590395183_feece84196_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * Packs a row in the same order the constructor takes its arguments.
     */
    private static Object[] manager(String name, Class<?> cls, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        return new Object[] {name, cls, status, setPlaylist, playlist};
    }

    /**
     * Built from the name fragment, for example "dffdda41f6" gives
     * "com.prinemex.kehlani.Audioplayer_1590395183_dffdda41f6.PlaylistManager.", to which
     * "action." or "broadcast." plus a name is appended.
     */
    private final String prefix;
    private final Class<?> managerClass;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;

    private AndroidHost host;
    /**
     * Filled by the receiver, emptied by start, and scanned by await.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagersTest(String name, Class<?> managerClass, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        this.prefix = "com.prinemex.kehlani.Audioplayer_1590395183_" + name + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.status = status;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
    }

    /**
     * A fresh host per test, and the receiver is registered with that host's app, so tearDown must
     * unregister it from the same app.
     */
    @Before public void setUp() {
        host = new AndroidHost();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // A filter matches only intents whose categories all appear in it, so adding the default
        // category also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /**
     * Explicit intent aimed at the manager class. The FILENAME extra is always added, even when
     * the filename is null, as for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, host.app, managerClass).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Waits for the first broadcast of that name since the last start, and gives it. */
    private Intent await(String name) {
        // A one-element array lets the lambda record a match. runUntil is handed a condition that
        // turns true once a broadcast with the wanted action is in the list.
        final Intent[] found = new Intent[1];
        host.runUntil(() -> {
            for (Intent broadcast : broadcasts)
                if (broadcast.getAction().equals(prefix + "broadcast." + name))
                    found[0] = broadcast;
            return found[0] != null;
        });
        // If the host stops without a match, the failure message shows the wanted name and every
        // broadcast received.
        assertNotNull(name + " in " + broadcasts, found[0]);
        return found[0];
    }

    private Intent start(Intent intent, String broadcast) {
        // Clearing first stops a broadcast from an earlier start in the same test from satisfying
        // this wait.
        broadcasts.clear();
        host.app.startService(intent);
        return await(broadcast);
    }

    private static String describe(Playlist playlist) {
        final StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.creator,
                playlist.annotation, playlist.info, playlist.image));
        for (AudioItem track : playlist.tracks)
            text.append("\n").append(String.join("|", track.url, track.title, track.description, track.type));
        return text.toString();
    }

    /**
     * track is url, title, description, type, in that order. It builds exactly one track and needs
     * at least four values, and the title is always "Evening".
     */
    private Playlist playlist(String id, String... track) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Evening");
        expander.creator = "Kim";
        expander.annotation = "calm";
        expander.info = "v2";
        expander.image = "cover.png";
        return expander.setTracks(new String[] {track[0]}, new String[] {track[1]}, new String[] {track[2]},
                new String[] {track[3]}).build();
    }

    @Test public void loadsAPlaylistSavedEarlier() {
        final Playlist saved = playlist("p1", "http://127.0.0.1/a.wav", "A", "Tone A", "audio/wav");
        setPlaylist.accept(saved);
        // SAVE is given a bare name, and the SAVED broadcast echoes that same name back.
        assertEquals("saved.json", start(intent("SAVE", "saved.json"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // saved by name into the files folder, loaded back by its path while under a minute old
        setPlaylist.accept(null);
        // LOAD is given the full path under the files folder, which shows a save by bare name
        // lands there.
        final String path = new File(host.app.getFilesDir(), "saved.json").getPath();
        // 60000 ms allows one minute, and the file was just written, so it counts as fresh.
        final Intent loaded = start(intent("LOAD", path).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        // Compared by content because the load produces a new playlist object.
        assertEquals(describe(saved), describe(playlist.get()));
    }

    @Test public void loadSaysWhyNothingLoaded() throws Exception {
        final File old = new File(host.app.getFilesDir(), "old.json");
        new Playlist.PlaylistIo(playlist("p2", "u", "t", "d", "y")).write(host.app, "old.json");
        // Backdated by 3600000 ms, one hour, well past the one-minute limit used below.
        old.setLastModified(System.currentTimeMillis() - 3600000L);
        // Valid XML but not the playlist format the loader expects.
        Files.write(new File(host.app.getFilesDir(), "junk.json").toPath(), "<playlist/>".getBytes("UTF-8"));
        final Playlist current = new Playlist.Builder("p0", "Current").build();
        setPlaylist.accept(current);

        // an hour old under a one-minute limit, missing, and no playlist (the loader failed, the
        // status stays LOADING)
        final String[][] cases = {{"old.json", "STALE"}, {"missing.json", "NOT_FOUND"}, {"junk.json", "LOADING"}};
        for (String[] c : cases) {
            // Every case ends in NOT_LOADED, and the STATUS extra is compared against the enum
            // constant's name.
            final Intent notLoaded = start(intent("LOAD", c[0]).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_NOT_LOADED");
            assertEquals(c[0], c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(c[0], PlaylistStatus.valueOf(c[1]), status.apply(host.app));
        }
        // assertSame proves that no failed load replaced the playlist set beforehand.
        assertSame(current, playlist.get());
    }

    @Test public void expandsFromTheArraysAndSavesAfter() throws Exception {
        setPlaylist.accept(playlist("p3", "u", "t", "d", "y"));
        // Passes the resource ids of four string arrays, one per track field, and asks for a save
        // once expanding is done.
        final Intent expand = intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("p3", start(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Calls await again without clearing, so it finds the later SAVED broadcast in the same
        // list as EXPANDED.
        assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // the source's metadata with the arrays' tracks in place of its own, and saved so
        final Resources res = host.app.getResources();
        final StringBuilder expected = new StringBuilder("p3|Evening|Kim|calm|v2|cover.png");
        // Row i is built from index i of every array, so the other three arrays must be at least
        // as long as track_files.
        for (int i = 0; i < res.getStringArray(R.array.track_files).length; i++)
            expected.append("\n").append(String.join("|", res.getStringArray(R.array.track_files)[i],
                    res.getStringArray(R.array.track_titles)[i], res.getStringArray(R.array.track_descriptions)[i],
                    res.getStringArray(R.array.track_types)[i]));
        assertEquals(expected.toString(), describe(playlist.get()));
        // open must come before read, and it reads the file back to prove the saved copy matches
        // the in-memory result.
        final Playlist.PlaylistIo io = new Playlist.PlaylistIo();
        io.open(host.app, "expanded.json");
        assertEquals(expected.toString(), describe(io.read(host.app)));
    }

    @Test public void saveWithoutPlaylistIsAnError() {
        // With no current playlist, the save has nothing to write.
        setPlaylist.accept(null);
        final Intent error = start(intent("SAVE", "none.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(host.app));
        // The failed save must leave no file behind.
        assertFalse(new File(host.app.getFilesDir(), "none.json").exists());
    }

    @Test public void cancelledLoadEndsCancelled() throws Exception {
        new Playlist.PlaylistIo(playlist("p4", "u", "t", "d", "y")).write(host.app, "p4.json");
        final Playlist current = new Playlist.Builder("p0", "Current").build();
        setPlaylist.accept(current);

        // the cancel is acted on at once on the main thread; the load queued behind it on the same
        // manager ends cancelled, and the current playlist stays
        host.app.startService(intent("CANCEL", null));
        // Cancellation is reported through the ERROR broadcast, not through NOT_LOADED.
        final Intent error = start(intent("LOAD", "p4.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(host.app));
        assertSame(current, playlist.get());
    }
}
