/*
 * Runs the audio cache service end to end under Robolectric against a local HTTP server. It covers
 * downloads, HTML pages failing, cancelling, deleting, the foreground and progress notification,
 * and loading and merging saved index files. setUp makes AsyncTasks run inline and starts the
 * server on a free port. open builds the album screen through AndroidServices and registers a
 * receiver that records the cache's broadcasts in events and keeps the latest progress
 * notification. send starts the cache with one action and delivers every intent that follows, so
 * the event lists below are checked in the order the receiver saw them.
 */
package com.brameno.btskaraokealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Extra keys are built from this prefix, as in X + "FROM_URI" and X + "STATUS".
     */
    private static final String X = "com.brameno.btskaraokealbum.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The server thread counts this down once the first chunk of a /slow response has been
     * written, so a cancel can be sent while the transfer is running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /** The cache's broadcasts: a STATUS_CHANGE as its status, any other as its lowercase name. */
    private final List<String> events = new ArrayList<>();
    /**
     * The download notification as read at the last PROGRESS broadcast; it stays null until the
     * first one.
     */
    private Notification progress;
    private HttpServer server;
    private AndroidServices services;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks (DeleteTask, TrackCacheTask) run at once, their results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, HttpServer handles every exchange on one thread, so a sleeping
        // /slow response would hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // A /slow path gets 100 × 4096 = 409600 bytes and any other path 2 × 4096 = 8192. The
            // 8192 is the file length and progress maximum checked below.
            byte[] body = new byte[slow ? 100 * 4096 : 2 * 4096];
            // Only /page is answered as HTML, which the cache must treat as a failed download.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The response announces its full length before the body is sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in 4096-byte chunks, each flushed. On a slow path each chunk
                // is followed by 50 ms of sleep, so the whole body takes at least 5 seconds.
                for (int i = 0; i < body.length; i += 4096) {
                    out.write(body, i, 4096);
                    out.flush();
                    if (slow) {
                        slowStarted.countDown();
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server at once, dropping any response that is still being sent.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the album screen, which binds the cache service, and records the cache's broadcasts. */
    private ActivityController<Audio434391> open() {
        // The services must be bound before the activity is built, so the screen's bind calls
        // reach these instances.
        services = new AndroidServices().bindAlbumServices();
        ActivityController<Audio434391> controller = Robolectric.buildActivity(Audio434391.class).setup();
        services.run();
        // The same instance the screen is bound to, since get returns the running one.
        cache = services.get(AudioCacheService.class);
        // PROGRESS comes from the downloader and the other actions from the cache, so one filter
        // listens to both.
        IntentFilter filter = new IntentFilter("com.brameno.btskaraokealbum.FileDownloader.broadcast.PROGRESS");
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED")) {
            filter.addAction("com.brameno.btskaraokealbum.AudioCache.broadcast." + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and an intent with a category only matches a
        // filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot: the AudioCache.broadcast.ALREADY_IN_CACHE
                // action becomes ALREADY_IN_CACHE and is recorded as already_in_cache.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
                } else {
                    // A status change is stored as its upper-case status and any other action as
                    // its lower-case name, so one list shows both in the order they arrived.
                    events.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(X + "STATUS") : action.toLowerCase());
                }
            }
        }, filter);
        return controller;
    }

    private void send(String action, String url) {
        app.startService(new Intent("com.brameno.btskaraokealbum.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url));
        // Delivers the started intent and everything it starts in turn.
        services.run();
    }

    private JSONObject index(String filename) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8"));
    }

    private void write(String filename, String json) throws IOException {
        // Single quotes are swapped for double quotes so the JSON can be written inline. Any value
        // written this way must not itself contain a quote.
        Files.write(app.getFileStreamPath(filename).toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * Covers a full download, a repeated request for the same track, and how saving the index
     * treats a change made while a save is running.
     */
    @Test
    public void downloadLandsInTheCacheFolderAndIsSaved() throws Exception {
        open();
        String song = url("/song.mp3");
        send("DOWNLOAD", song);

        String path = cache.getCachePath(song);
        // The track lands under the app's external cache folder.
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()));
        assertEquals(8192, new File(path).length());
        assertTrue(cache.getCacheItem(song).available);
        // Three status changes, then the download and save broadcasts, in exactly this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "downloaded", "saved"), events);
        assertEquals(8192, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // When the download ends, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        // The index file on disk has the status and path of the track, keyed by its URL.
        JSONObject saved = index("audio_cache.dat").getJSONObject(song);
        assertEquals("DOWNLOADED", saved.getString("status"));
        assertEquals(path, saved.getString("path"));

        send("DOWNLOAD", song);
        // Asking again for a cached track only answers already_in_cache, and neither the
        // foreground nor the notification comes back.
        assertEquals("already_in_cache", events.get(events.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // A change that comes in while a save runs is written by the next save of changes only.
        services.deliver(new Intent("com.brameno.btskaraokealbum.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // Delivers only the intent that the save started, without idling the main looper, so the
        // save is still unfinished when the status changes.
        services.deliver(shadowOf(app).getNextStartedService());
        // Moves the clock on by 1 ms so the change below does not share its clock time with the
        // save.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        cache.setItemStatus(song, CacheItem.Status.PLAYING);
        services.run();
        // Only a save restricted to changes follows. PLAYING on disk shows that the change made
        // during the earlier save was still counted as unsaved.
        services.deliver(new Intent("com.brameno.btskaraokealbum.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        services.run();
        assertEquals("PLAYING", index("audio_cache.dat").getJSONObject(song).getString("status"));
    }

    /**
     * Checks three outcomes: an HTML page ends in ERROR with no file, a cancel during a running
     * transfer ends in CANCELLED, and a delete empties a cached item.
     */
    @Test
    public void htmlFailsCancelStopsAndDeleteEmptiesTheItem() throws Exception {
        open();
        String page = url("/page");
        send("DOWNLOAD", page);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        // No file is left behind for the failed page.
        assertFalse(new File(cache.getCachePath(page)).exists());

        // The downloader works on its own thread while the cancel comes in.
        String slow = url("/slow.mp3");
        // download only queues the request; nothing is delivered yet.
        cache.download(slow);
        // The downloader is started directly with start id 100 instead of through run, so the main
        // looper is not idled and this thread stays free to send the cancel.
        services.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
        // Waits up to 10 s for the first slow chunk, and fails if the transfer never starts.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(slow);
        services.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        // The partial file is removed and the service leaves the foreground.
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        String song = url("/song.mp3");
        send("DOWNLOAD", song);
        String path = cache.getCachePath(song);
        send("DELETE", song);
        assertFalse(new File(path).exists());
        // After a delete the item goes back to READY and is not available, and deleted is the last
        // broadcast.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(song).status);
        assertFalse(cache.getCacheItem(song).available);
        assertEquals("deleted", events.get(events.size() - 1));
    }

    /**
     * Checks how the album screen loads a general index and a screen-specific index: the two are
     * merged and the items are then checked against the files on disk.
     */
    @Test
    public void albumScreenLoadsMergesAndReconcilesTheCache() throws Exception {
        // track_2 points at this file, which exists.
        File kept = new File(app.getFilesDir(), "kept.ogg");
        kept.createNewFile();
        // track_1 points at this path, which is never created.
        String gone = new File(app.getFilesDir(), "gone.ogg").getPath();
        write("audio_cache.dat", "{'track_1.ogg': {'status': 'DOWNLOADED', 'available': true, 'path': '" + gone + "', 'progress': 0},"
                + "'track_2.ogg': {'status': 'READY', 'available': true, 'path': '" + kept + "', 'progress': 0}}");
        // The screen's own index holds an older entry for track_2 and the only entry for track_3.
        write("Audio434391_cache.dat", "{'track_2.ogg': {'status': 'NONE', 'available': false, 'path': '', 'progress': 0},"
                + "'track_3.ogg': {'status': 'PLAYING', 'available': false, 'path': '', 'progress': 40}}");
        ActivityController<Audio434391> controller = open();
        // The screen's index file is removed once it has been merged.
        assertFalse(app.getFileStreamPath("Audio434391_cache.dat").exists());
        // track_3, found only in the screen's index, is now known to the cache.
        assertTrue(cache.isLoaded("track_3.ogg"));
        assertTrue(cache.getCacheItem("track_2.ogg").available); // the current file's item wins

        // Track 2 plays; coming back to the screen reconnects the cache service, which runs the
        // TrackCacheTask.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Plays row 1, which is track_2.
        controller.get().onItemClick(1);
        services.run();
        // Leaving and returning to the screen reconnects the cache, and the reconnection is what
        // runs the reconciliation.
        controller.pause().stop().restart().resume();
        services.run();
        // track_1's file is missing, so the item is no longer available; track_2's file exists, so
        // it stays available.
        assertFalse(cache.getCacheItem("track_1.ogg").available);
        assertTrue(cache.getCacheItem("track_2.ogg").available);
        assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem("track_2.ogg").status);
        // track_3 was PLAYING in the saved data and is now STOPPED, while track_2 is the one
        // playing.
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("track_3.ogg").status);
    }

    /**
     * Checks that pending downloads keep the service in the foreground, and that downloads
     * requested under one index file are still recorded in it after the current file changes.
     */
    @Test
    public void pendingDownloadsHoldTheForegroundAndAnotherFileGoesThroughTheUpdater() throws Exception {
        open();
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        cache.download(a);
        cache.download(b);
        cache.download(a); // still pending: not counted again
        // Delivers only the first started intent, then runs the main looper. a finishes, and the
        // foreground stays because b is still pending.
        services.deliver(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(a).status);
        assertFalse(shadowOf(cache).isForegroundStopped());

        // b and page were asked for while audio_cache.dat was current; they end after the switch,
        // page failing.
        cache.download(url("/page"));
        // Switches the current index file while b and page are still pending.
        cache.changeCurrentFile("other.dat");
        services.run();
        // Once every pending download has ended, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // b is not in the cache for other.dat, but the old file below lists both a and b as
        // downloaded, and b's file exists.
        assertFalse(cache.isInCache(b));
        JSONObject saved = index("audio_cache.dat");
        assertEquals("DOWNLOADED", saved.getJSONObject(a).getString("status"));
        assertEquals("DOWNLOADED", saved.getJSONObject(b).getString("status"));
        assertTrue(new File(saved.getJSONObject(b).getString("path")).exists());
        // Exactly two downloaded broadcasts: one for a and one for b. The repeated request for a
        // and the failed page add none.
        assertEquals(2, Collections.frequency(events, "downloaded"));
    }
}
