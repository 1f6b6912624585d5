/*
 * Drives the two player activities under Robolectric, with an AndroidHost doing the services' part
 * and a local HTTP server supplying the tracks. Each behaviour is written once as a private
 * method, and two @Test methods run it, one for each player class. start writes a two-track
 * playlist under the player's file name before building the activity. Tapping a grid child then
 * goes through the cache to AudioService, and a long press opens the progress and info dialogs,
 * which the shadow activity keeps by id. ShadowMediaPlayer gives every source a duration, so the
 * prepared players can report playing.
 */
package com.prinemex.kehlani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

/**
 * The two player screens, started as a launcher starts them with AndroidHost doing Android's part.
 * Tapped tracks come from an HTTP server the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private AndroidHost host;
    private HttpServer server;
    private String base;
    /**
     * A WAV file from the stubs directory, served as every track and compared with the cached
     * copy; it is read when the instance is built, hence the constructor's throws clause.
     */
    private final byte[] audio = Files.readAllBytes(Paths.get("stubs/tone-a.wav"));
    /**
     * Holds a /slow response after its first 100 bytes until it is counted down; tearDown counts
     * it down so no handler thread stays blocked.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    public PlayerScreensTest() throws Exception {
    }

    @Before public void setUp() throws Exception {
        host = new AndroidHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // A length of 0 means chunked encoding, so the body can go out in two writes with
                // a pause between them.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 100 bytes are flushed so that the client sees a download that has
                    // started.
                    out.write(audio, 0, 100);
                    out.flush();
                    // a slow track stops after its first bytes until the test lets it go on
                    if (path.startsWith("/slow"))
                        slowRelease.await();
                    out.write(audio, 100, audio.length - 100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A duration of 1000 ms and no preparation delay for every data source, so the MediaPlayer
        // prepares and can play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After public void tearDown() {
        // Released before the server stops, so a /slow handler still waiting can finish.
        slowRelease.countDown();
        server.stop(0);
    }

    // --- starting: fresh, it expands and saves its playlist; again, it loads the saved file

    @Test public void startDffdda41f6() {
        // Each player reads its playlist status through its own PlaylistManager method, passed
        // here as status.
        startsAndListsTracks(Audioplayer_1590395183_dffdda41f6.class, Audioplayer_1590395183_dffdda41f6_PlaylistManager::readStatus);
    }

    @Test public void startFeece84196() {
        startsAndListsTracks(Audioplayer_1590395183_feece84196.class, Audioplayer_1590395183_feece84196_PlaylistManager::getStatus);
    }

    private void startsAndListsTracks(Class<? extends Activity> player, Function<ContextWrapper, PlaylistStatus> status) {
        List<String> expected = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        ActivityController<? extends Activity> first = Robolectric.buildActivity(player).setup();
        // The fresh start passes only once the playlist is marked SAVED and the grid shows every
        // title.
        assertTrue(host.runUntil(() -> (status.apply(host.app) == PlaylistStatus.SAVED) && (titles(first.get()).size() == expected.size())));
        System.out.println(player.getSimpleName() + " (fresh start) grid shows: " + titles(first.get()));
        assertEquals(expected, titles(first.get()));
        // Fully torn down, so the next build is a new start, as after leaving the app and
        // launching it again.
        first.pause().stop().destroy();

        ActivityController<? extends Activity> again = Robolectric.buildActivity(player).setup();
        assertTrue(host.runUntil(() -> titles(again.get()).size() == expected.size()));
        System.out.println(player.getSimpleName() + " (started again) grid shows: " + titles(again.get()));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        assertEquals(expected, titles(again.get()));

        // recreated (turned, say), it lists the playlist in memory and loads nothing
        again.recreate();
        // Drains the started services before any pump runs them, to check that none of them is a
        // playlist manager.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; )
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        host.pump();
        assertEquals(expected, titles(again.get()));
    }

    // --- a tapped track is downloaded into the cache and AudioService plays that file

    @Test public void playsTappedTrackDffdda41f6() throws Exception {
        playsTappedTrack(start(Audioplayer_1590395183_dffdda41f6.class, "dffdda41f6_playlist"));
    }

    @Test public void playsTappedTrackFeece84196() throws Exception {
        playsTappedTrack(start(Audioplayer_1590395183_feece84196.class, "feece84196_playlist"));
    }

    private void playsTappedTrack(Activity player) throws Exception {
        MediaPlayer first = tapAndPlay(player, 0);
        // The path the cache keeps for the first track's url, as start wrote it.
        String path = host.cacheService.getCachedFilePath(base + "a.wav");
        // AudioService played the cached file, not the url.
        assertEquals(DataSource.toDataSource(path), shadowOf(first).getDataSource());
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));

        // tapped again, it is played from the cache
        MediaPlayer second = tapAndPlay(player, 0);
        // tapAndPlay waits for a new MediaPlayer, so the second tap must make one instead of
        // reusing the first.
        assertNotSame(first, second);
        assertEquals(DataSource.toDataSource(path), shadowOf(second).getDataSource());
    }

    // --- a long press shows the progress dialog, then the track's info or the failure toast

    @Test public void showsTrackInfoDffdda41f6() throws Exception {
        showsTrackInfo(start(Audioplayer_1590395183_dffdda41f6.class, "dffdda41f6_playlist"));
    }

    @Test public void showsTrackInfoFeece84196() throws Exception {
        showsTrackInfo(start(Audioplayer_1590395183_feece84196.class, "feece84196_playlist"));
    }

    private void showsTrackInfo(Activity player) {
        // Played first, so the track is in the cache and has a path for the tags to be attached
        // to.
        tapAndPlay(player, 0);
        String path = host.cacheService.getCachedFilePath(base + "a.wav");
        // The shadow retriever answers for this path with the artist, album and year tags.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Ode");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Each tag gets its own line between the title and the url.
        assertEquals("Title: A\nArtist: Ann Ode\nAlbum: Tones\nYear: 2020\nURL: " + base + "a.wav", longPress(player, 0));

        // not in the cache: just its title and url
        assertEquals("Title: B\nURL: " + base + "b.wav", longPress(player, 1));

        // Makes setDataSource throw for the cached file, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));
        grid(player).getChildAt(0).performLongClick();
        // Dialog 3 is the progress dialog, showing while the tags are read.
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the progress dialog is gone, and the toast is the only result.
        assertNull(shadowOf(player).getDialogById(3));
    }

    /** Long-presses a track and gives the text of the info dialog that follows. */
    private String longPress(Activity player, int position) {
        // Kept so that the wait can tell a new info dialog from one left by an earlier long press.
        Dialog before = shadowOf(player).getDialogById(2);
        grid(player).getChildAt(position).performLongClick();
        // a cached track's tags are read off the main thread, under the progress dialog
        if (position == 0)
            assertTrue((shadowOf(player).getDialogById(3) instanceof ProgressDialog) && shadowOf(player).getDialogById(3).isShowing());
        assertTrue(host.runUntil(() -> (shadowOf(player).getDialogById(2) != null) && (shadowOf(player).getDialogById(2) != before)));
        assertNull(shadowOf(player).getDialogById(3));
        return shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString();
    }

    // --- the error codes of ResultCallback

    @Test public void resultCallbackErrorCodes() throws Exception {
        List<String> results = new ArrayList<>();
        ResultCallback.ResultListener listener = new ResultCallback.ResultListener() {
            @Override public void onResultItem(ResultItem item) {
                results.add(item.uri);
            }

            @Override public void onResultError(String errorMessage, int resultType) {
                results.add(resultType + " " + errorMessage);
            }
        };
        // A 404 ends in onResultError with type -1.
        new ResultCallback(host.app, host.cacheService, listener).request(base + "missing.wav");
        assertTrue(host.runUntil(() -> results.size() == 1));
        assertEquals("-1 Unable to download the track", results.get(0));

        // The slow track is held after 100 bytes and is cancelled while DOWNLOADING. Releasing it
        // afterwards lets the server thread finish, and the listener gets type -2.
        new ResultCallback(host.app, host.cacheService, listener).request(base + "slow.wav");
        assertTrue(host.runUntil(() -> host.cacheService.getCacheItem(base + "slow.wav").state == CacheItem.CacheState.DOWNLOADING));
        host.cacheService.cancelDownload(base + "slow.wav");
        host.pump();
        slowRelease.countDown();
        assertTrue(host.runUntil(() -> results.size() == 2));
        assertEquals("-2 Download cancelled", results.get(1));

        // no network: the request is refused, and a tap records the message
        Audioplayer_1590395183_dffdda41f6 first = (Audioplayer_1590395183_dffdda41f6) start(Audioplayer_1590395183_dffdda41f6.class, "dffdda41f6_playlist");
        Audioplayer_1590395183_feece84196 second = (Audioplayer_1590395183_feece84196) start(Audioplayer_1590395183_feece84196.class, "feece84196_playlist");
        // With no active network the request is refused, so each tap records the error on its
        // activity.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid(first).getChildAt(0).performClick();
        grid(second).getChildAt(0).performClick();
        assertEquals("Unable to request the track", first.errorMessage);
        assertEquals("Unable to request the track", second.errorMessage);
    }

    // --- helpers

    /** Starts a player whose saved playlist holds two tracks of the test's server. */
    private Activity start(Class<? extends Activity> player, String playlistFile) throws Exception {
        // Two tracks titled A and B on the test's server, written under the player's file name
        // before the activity starts, so the player loads them.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").setTracks(new String[] {base + "a.wav", base + "b.wav"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio/wav", "audio/wav"}).build();
        new Playlist.PlaylistIo(playlist).write(host.app, playlistFile);
        Activity activity = Robolectric.buildActivity(player).setup().get();
        assertTrue(host.runUntil(() -> titles(activity).size() == 2));
        return activity;
    }

    private MediaPlayer tapAndPlay(Activity player, int position) {
        // The player before the tap, so the wait can tell when AudioService has a new one.
        MediaPlayer before = host.service(AudioService.class).player;
        grid(player).getChildAt(position).performClick();
        // host.service creates AudioService if the tap has not started it yet, so the checks never
        // see a null service.
        assertTrue(host.runUntil(() -> (host.service(AudioService.class).player != before)
                && (host.service(AudioService.class).player != null) && host.service(AudioService.class).player.isPlaying()));
        return host.service(AudioService.class).player;
    }

    /** The screen's grid of tracks. */
    private static RecyclerView grid(Activity player) {
        // The grid is the first child of the content view.
        return (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The titles the grid shows. */
    private static List<String> titles(Activity player) {
        RecyclerView tracks = grid(player);
        List<String> titles = new ArrayList<>();
        // Only children the RecyclerView has laid out are counted, so the list grows as tracks are
        // bound, and the waits poll its size.
        for (int i = 0; i < tracks.getChildCount(); i++)
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        return titles;
    }
}
