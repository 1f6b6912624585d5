/*
 * Runs the audio cache under Robolectric, end to end, against a local HTTP server on 127.0.0.1.
 * The server's handler records each request's path and Accept header, so the tests can count real
 * fetches. Each test drives the host's AudioCacheService either directly or through started
 * intents. A receiver registered in listen collects every downloader, loader and cache broadcast
 * into a synchronized list, and await pumps the host until a matching one is there. A test that
 * builds a new AndroidHost must call listen again, because the host resets the broadcast manager.
 * tearDown destroys the cache service, then stops the server and its executor.
 */
package com.prinemex.kehlani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio cache as Android runs it: AudioCacheService started and bound through AndroidHost,
 * which starts the downloader, saver, loader and updater it asks for; the tracks come from a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys the cache puts on its broadcasts; await matches its value against the extra named
     * here.
     */
    private static final String FROM_URI = "com.prinemex.kehlani.extra.FROM_URI", FILENAME = "com.prinemex.kehlani.extra.FILENAME";
    /**
     * The body served for audio paths. setUp fills it with the low byte of each index, so a cut or
     * reordered file fails the byte-for-byte checks. Its 20000 bytes are also the total the
     * progress broadcast must report.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Runs the server's handlers on pooled threads, so a /slow response sleeping between bytes
     * does not hold up other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Filled by the receiver and read in await's condition; await holds its lock while iterating,
     * as a synchronized list needs for iteration.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written from server threads; its size is the number of times the network was really reached.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService cache;

    @Before public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte)i;
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();

        // The host comes before listen, because it resets the broadcast manager that listen
        // registers on.
        host = new AndroidHost();
        cache = host.cacheService;
        listen();
    }

    // a new host starts a new process's broadcast manager
    private void listen() {
        // Holds every action a test awaits, from the downloader's progress, the loader's error and
        // the cache's own broadcasts.
        IntentFilter filter = new IntentFilter("com.prinemex.kehlani.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.prinemex.kehlani.AudioCacheLoader.broadcast.ERROR");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction("com.prinemex.kehlani.AudioCache.broadcast." + name);
        // Every category an intent carries must be in the filter, so this lets broadcasts sent
        // with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After public void tearDown() {
        host.destroy(AudioCacheService.class);
        server.stop(0);
        // Interrupts a /slow handler that is still sleeping; serve swallows its
        // InterruptedException, which ends the write loop.
        executor.shutdownNow();
    }

    // audio/wav, except .html pages, /missing (404) and /slow (a byte every few milliseconds)
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Recorded before any answer, so a 404 or an HTML page still counts as a request; a
        // refused connection never gets here.
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
        byte[] body = (path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO);
        exchange.getResponseHeaders().set("Content-Type", (path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav"));
        // /slow announces a million bytes but sends one every 5 ms, so its download runs far
        // longer than any wait. /missing answers 404 but still sends the audio body.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/slow") ? 1000000 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/slow")) {
                for (int i = 0; i < 1000000; i++) {
                    // write(int) sends only the low byte, so the slow body counts 0 to 255 over
                    // and over.
                    out.write(i);
                    out.flush();
                    Thread.sleep(5);
                }
            } else
                out.write(body);
        } catch (InterruptedException e) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for a broadcast whose extra holds the value, and gives it. */
    private Intent await(String action, String extra, String value) {
        // An array so the lambda can set it. The loop goes over the whole list each time, so the
        // last matching intent wins.
        Intent[] found = {null};
        // The failure message names the action and value; runUntil gives up after ten seconds.
        assertTrue(action + " " + value, host.runUntil(() -> {
            synchronized (received) {
                for (Intent intent : received)
                    if (intent.getAction().endsWith(action) && String.valueOf(intent.getStringExtra(extra)).contains(value))
                        found[0] = intent;
            }
            return (found[0] != null);
        }));
        return found[0];
    }

    private String download(String uri) {
        // False would mean the request was refused, as happens without a network in the first
        // test.
        assertTrue(cache.requestDownload(uri));
        await("AudioCache.broadcast.DOWNLOADED", FROM_URI, uri);
        return cache.getCachedFilePath(uri);
    }

    @Test public void downloadIntentsFetchIntoTheCacheThenRepeatsAnswerAlreadyInCache() throws IOException {
        String a = url("/a.wav"), b = url("/b.wav");
        // The shadow records broadcasts sent by this PendingIntent, so the check below can count
        // how often autoplay fired.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Started through the app, so AndroidHost's pump hands them to onStartCommand with an
        // action, which is how it tells them from the bind.
        host.app.startService(new Intent("com.prinemex.kehlani.AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, a).putExtra("com.prinemex.kehlani.extra.AUTOPLAY", true)
                .putExtra("com.prinemex.kehlani.extra.AUTOPLAY_INTENT", autoPlay));
        host.app.startService(new Intent("com.prinemex.kehlani.AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, b));
        // Every broadcast stays in received, so it does not matter that DOWNLOADED is awaited
        // before DOWNLOADING.
        await("AudioCache.broadcast.DOWNLOADED", FROM_URI, a);
        await("AudioCache.broadcast.DOWNLOADED", FROM_URI, b);
        await("AudioCache.broadcast.DOWNLOADING", FROM_URI, a);
        // The progress total is the Content-Length the server sent: the 20000 bytes of AUDIO.
        assertEquals(20000L, await("FileDownloader.broadcast.PROGRESS", FROM_URI, a).getLongExtra("com.prinemex.kehlani.extra.TOTAL_BYTES", 0L));

        for (String uri : new String[] {a, b}) {
            File file = new File(cache.getCachedFilePath(uri));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(cache.getCacheDirectory(), file.getParent());
            assertTrue(cache.isCacheAvailable(uri));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
            assertEquals(uri, cache.getCacheKey(file.getPath()));
        }
        assertEquals("/a.wav audio/*", requests.get(0));
        // the autoplay PendingIntent went off for the download that asked for it only
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());

        // without OVERWRITE a file already in place is kept, not fetched again
        cache.setItemFlag(b, false);
        // Cleared so the awaits below see only broadcasts of the repeat requests, not those of the
        // first downloads.
        received.clear();
        assertTrue(cache.requestDownload(b));
        await("AudioCache.broadcast.DOWNLOADED", FROM_URI, b);
        assertTrue(cache.requestDownload(a));
        assertEquals(cache.getCachedFilePath(a), await("AudioCache.broadcast.ALREADY_IN_CACHE", FROM_URI, a).getStringExtra("com.prinemex.kehlani.extra.TO_PATH"));
        // Still only the two first fetches: neither repeat reached the server, not even b's, which
        // reported DOWNLOADED.
        assertEquals(2, requests.size());
        // a request that starts no download leaves no download notification behind
        assertTrue(shadowOf(cache).isForegroundStopped());

        // without a network nothing new is asked for
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Refused at once, so no broadcast follows and there is nothing to await.
        assertFalse(cache.requestDownload(url("/c.wav")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test public void refusedAndFailedDownloadsEndInErrorWithoutAFile() throws IOException {
        int closedPort;
        // A port bound and then closed has nothing listening on it, which gives Connection
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] uris = {url("/page.html"), url("/missing"), "http://127.0.0.1:" + closedPort + "/c.wav"};
        // Each reason is part of the error message for the uri at the same index: the content
        // type, the HTTP status, then the connection failure.
        String[] reasons = {"(text/html)", "(404 ", "Connection refused"};
        for (int i = 0; i < uris.length; i++) {
            assertTrue(cache.requestDownload(uris[i]));
            // The ERROR broadcast names the uri under the FILE extra, not under FROM_URI.
            Intent error = await("AudioCache.broadcast.ERROR", "com.prinemex.kehlani.extra.FILE", uris[i]);
            assertEquals(uris[i], error.getStringExtra("com.prinemex.kehlani.extra.FILE"));
            assertTrue(error.getStringExtra("com.prinemex.kehlani.extra.ERROR_MESSAGE").contains(reasons[i]));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uris[i]).state);
            assertFalse(cache.isCacheAvailable(uris[i]));
            // No file is left at the path, even though the HTML and 404 answers did send a body.
            assertFalse(new File(cache.getCachedFilePath(uris[i])).exists());
        }
    }

    @Test public void cancelStopsRunningAndQueuedDownloadsAndLeavesNoPartialFile() {
        String slow = url("/slow"), queued = url("/queued.wav");
        assertTrue(cache.requestDownload(slow));
        assertTrue(cache.requestDownload(queued));
        // Waits until the slow download is running and its .part file has data, so the cancel hits
        // a download in progress.
        assertTrue(host.runUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING
                && new File(cache.getCachedFilePath(slow) + ".part").length() > 0));
        // Cancelled first, while it still waits behind the slow one.
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        assertTrue(host.runUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED
                && cache.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED));
        for (String uri : new String[] {slow, queued}) {
            assertFalse(new File(cache.getCachedFilePath(uri)).exists());
            assertFalse(new File(cache.getCachedFilePath(uri) + ".part").exists());
        }
        // Only /slow reached the server, so the queued request was never fetched.
        assertEquals(1, requests.size());

        // a cancel holds only for the requests made before it
        download(queued);
        assertTrue(cache.isCacheAvailable(queued));
    }

    @Test public void deleteIntentRemovesTheCachedFile() {
        String a = url("/a.wav");
        String path = download(a);
        host.app.startService(new Intent("com.prinemex.kehlani.AudioCache.action.DELETE").setClass(host.app, AudioCacheService.class)
                .putExtra(FROM_URI, a));
        // DELETED carries the removed file's path under TO_PATH.
        assertEquals(path, await("AudioCache.broadcast.DELETED", FROM_URI, a).getStringExtra("com.prinemex.kehlani.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCacheAvailable(a));
        // The item is kept and goes back to READY, so deleting a file does not forget the uri.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(a).state);

        // a delete still running when the service is destroyed is still reported
        String b = url("/b.wav"), pathB = download(b);
        assertTrue(cache.deleteCachedFile(b));
        // Destroyed before the host is pumped again, so the await below pumps with no cache
        // service created.
        host.destroy(AudioCacheService.class);
        await("AudioCache.broadcast.DELETED", FROM_URI, b);
        assertFalse(new File(pathB).exists());
    }

    @Test public void savedCacheLoadsIntoANewService() {
        String a = url("/a.wav"), other = url("/other.wav");
        // From here on, items belong to the cache file saved.cache.
        cache.switchCacheFile("saved.cache");
        String path = download(a);
        // saved by itself once the downloads settle
        await("AudioCache.broadcast.SAVED", FILENAME, "saved.cache");
        received.clear();
        // An item with a size and state but no download, to check that both survive a save and a
        // load.
        cache.setItemSizeAndState(other, 42, CacheItem.CacheState.ERROR);
        // SAVE_CACHE asks for a save outright. The await matches this second SAVED, since received
        // was cleared after the first.
        host.app.startService(new Intent("com.prinemex.kehlani.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class));
        await("AudioCache.broadcast.SAVED", FILENAME, "saved.cache");
        host.destroy(AudioCacheService.class);
        // a new process knows only the file
        AudioCacheService.putCacheMap("saved.cache", null);

        // A new host resets the broadcast manager, so listen must follow or no broadcast would
        // reach received.
        host = new AndroidHost();
        listen();
        AudioCacheService fresh = host.cacheService;
        // No map is held in memory for this name any more, so the service loads it from the file
        // and announces LOADED.
        fresh.switchCacheFile("saved.cache");
        await("AudioCache.broadcast.LOADED", FILENAME, "saved.cache");
        assertTrue(fresh.isCacheAvailable(a));
        assertEquals(path, fresh.getCachedFilePath(a));
        // Size 42 and ERROR come back exactly as they were set before the save.
        assertEquals(42, fresh.getCacheItem(other).size);
        assertEquals(CacheItem.CacheState.ERROR, fresh.getCacheItem(other).state);
    }

    @Test public void switchKeepsEachFilesItemsAndMergeBringsAnotherFilesItemsIn() throws IOException {
        // Hosts that are never fetched: these items are only set, never downloaded.
        String one = "http://example.invalid/one.wav", two = "http://example.invalid/two.wav";
        cache.switchCacheFile("one.cache");
        cache.setItemSizeAndState(one, 1, CacheItem.CacheState.READY);
        cache.switchCacheFile("two.cache");
        // Lets the switch settle before checking that one.cache's item is gone.
        host.pump();
        assertFalse(cache.hasCacheItem(one));
        cache.setItemSizeAndState(two, 2, CacheItem.CacheState.READY);
        cache.switchCacheFile("one.cache");
        // Switching away from two.cache saves it, and the merge below reads it back.
        await("AudioCache.broadcast.SAVED", FILENAME, "two.cache");
        assertTrue(cache.hasCacheItem(one));
        assertFalse(cache.hasCacheItem(two));

        // Loads two.cache's items into the open one.cache, then drops two.cache's map and its
        // file.
        cache.mergeAndDeleteCache("two.cache");
        await("AudioCache.broadcast.LOADED", FILENAME, "two.cache");
        assertTrue(cache.hasCacheItem(one));
        assertEquals(2, cache.getCacheItem(two).size);
        assertTrue(AudioCacheService.getCacheMap("one.cache").contains(two));
        assertNull(AudioCacheService.getCacheMap("two.cache"));
        // The file is removed asynchronously, so the test pumps until it is gone.
        assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("two.cache").exists()));

        // an unreadable file is left alone and loads nothing
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.cache"))) {
            // A lone brace cannot be parsed, so the load fails.
            out.write("{".getBytes());
        }
        cache.switchCacheFile("bad.cache");
        await("AudioCacheLoader.broadcast.ERROR", FILENAME, "bad.cache");
        // one.cache's items are already gone, though bad.cache brought none in.
        assertFalse(cache.hasCacheItem(one));
        assertTrue(host.app.getFileStreamPath("bad.cache").exists());
    }

    @Test public void downloadForACacheFileNoLongerOpenIsRecordedByTheUpdater() throws IOException {
        String a = url("/a.wav");
        cache.switchCacheFile("first.cache");
        // first.cache is open and settled before the download starts.
        host.pump();
        assertTrue(cache.requestDownload(a));
        // Switched away while the download of a is still in flight.
        cache.switchCacheFile("second.cache");
        await("AudioCache.broadcast.DOWNLOADED", FROM_URI, a);
        // The download is not recorded in the newly open second.cache, only in first.cache.
        assertFalse(cache.isCacheAvailable(a));
        assertTrue(AudioCacheService.getCacheMap("first.cache").isCached(a));
        // Read back from storage, to check the record was written and not only held in memory.
        AudioCacheMap saved = AudioCacheMap.read(host.app, "first.cache");
        assertTrue(saved.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(a));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getFilePath(a)).toPath()));
    }

    @Test public void pastItsCapacityTheLeastRecentlyUsedItemAndItsFileGo() {
        String a = url("/a.wav"), b = url("/b.wav");
        String pathA = download(a), pathB = download(b);
        // Fills the cache to its default size, the two downloads plus size minus 2 items that are
        // never fetched. With a size of 10, i runs from 2 to 9: 8 items plus 2 makes 10.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++)
            cache.setItemState("http://example.invalid/" + i, CacheItem.CacheState.READY);
        // This check on a is what leaves b, not a, as the least recently used item that the next
        // add pushes out.
        assertTrue(cache.isCacheAvailable(a));
        // One item past capacity, so exactly one older item must go.
        cache.setItemState("http://example.invalid/last", CacheItem.CacheState.READY);

        // The eviction is reported as DELETED, with the removed file's path.
        assertEquals(pathB, await("AudioCache.broadcast.DELETED", FROM_URI, b).getStringExtra("com.prinemex.kehlani.extra.TO_PATH"));
        assertFalse(new File(pathB).exists());
        assertFalse(cache.hasCacheItem(b));
        assertTrue(new File(pathA).exists());
        assertTrue(cache.hasCacheItem(a));
    }
}
