/*
 * Opens the "Track info" entry of a row's context menu and checks the dialog it fills. It covers
 * packaged tracks with tags read by MediaMetadataRetriever, missing assets, and live streams whose
 * status page is fetched over HTTP. A pick starts a background fetch held in the activity's
 * metaTask, and trackInfo waits on it and idles the main looper so that its result reaches the
 * dialog. Dialog 2 is the info dialog and dialog 3 the wait dialog; tests remove dialog 2 before
 * each show so it is prepared again. The last test calls the fetch tasks and each album's
 * listeners, callbacks and runnables directly.
 */
package com.brameno.btskaraokealbum;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio434391/playlist_859943_731979_434391";
    /**
     * Declared before the controller, so the services are bound before the activity is set up.
     */
    private final AndroidServices services = new AndroidServices().bindAlbumServices();
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final ActivityController<Audio434391> controller = Robolectric.buildActivity(Audio434391.class).setup();
    private HttpServer server;

    @After
    public void tearDown() {
        // The current playlist is static; clearing it keeps a playlist set by load from reaching
        // the next test.
        Audio434391_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {
        // The shadow keys a descriptor source by the descriptor object and offset: key by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = controller.get().getAssets().openFd(FOLDER + "/track_1.ogg");
        // This is the key the transform produces when the dialog opens the same asset, so the
        // metadata added below is found.
        String key = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
        services.run();
        trackInfo(0);
        // The tags are joined with ", " under the title after a blank line, and the description
        // goes to its own view.
        String title = "Track 1\n\nPlaceholder Artist, Placeholder Album, 2024";
        assertEquals(title, text(R.id.title_text));
        assertEquals("Placeholder tone 1", text(R.id.description_text));

        // After recreate, the info dialog shown by the new activity must carry the same text as
        // before the restart.
        controller.recreate();
        // Android shows the saved dialog again; Robolectric's showDialog leaves none to restore.
        controller.get().showDialog(2);
        assertEquals(title, text(R.id.title_text));
        assertEquals("Placeholder tone 1", text(R.id.description_text));
    }

    @Test
    public void rotationDuringTheWaitShowsTheTrackOnceRestored() throws Exception {
        services.run();
        pick(0);
        // Recreated before idle runs, so the fetch's result arrives at the new activity.
        controller.recreate();
        // Android prepares the saved wait dialog again before the playlist is back.
        controller.get().showDialog(3);
        idle();
        // With no tags for this asset, the description follows the title after a blank line.
        assertEquals("Track 1\n\nPlaceholder tone 1", text(R.id.title_text));
    }

    @Test
    public void missingAssetShowsTitleAndNoInfo() throws Exception {
        // A row in the asset folder whose file does not exist and whose description is empty.
        load(FOLDER, new String[] {"gone.ogg", "Gone", "", "asset"});
        trackInfo(0);
        assertEquals("Gone\n\nNo info is available for this track", text(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveTrackShowsServerFiguresAndSkipsAFailedUrlAfterwards() throws Exception {
        AtomicInteger badHits = new AtomicInteger();
        // Seven comma-separated fields, shown as listeners 12 of 30, status 1 as online, peak 40,
        // max 100, bitrate 128, and the rest as the song title.
        String base = serve("12,1,40,100,30,128,Song A", badHits);
        load(null, new String[] {base + "/ok", "Live", "", "live"}, new String[] {base + "/bad", "Bad", "", "live"});
        trackInfo(0);
        assertEquals("Live\n\nSong A", text(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 of 30\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));

        trackInfo(1);
        // The failed URL is kept in lastBadHtml; the dialog then shows the title alone and hides
        // the server figures.
        assertEquals(base + "/bad", controller.get().lastBadHtml);
        assertEquals("Bad", text(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        trackInfo(1);
        assertEquals("Bad", text(R.id.title_text));
        // The second pick of the bad row makes no new request, as the server counted only one hit.
        assertEquals(1, badHits.get());
    }

    @Test
    public void statusPageParsingAndFailures() throws Exception {
        // The HTML wrapper is stripped and the last field keeps its comma, so "A, B" survives; 0
        // in the second field reads as offline, and the fifth field, 4, is the listener total.
        String base = serve("<html><body>3,0,5,50,4,64,A, B</body></html>", new AtomicInteger());
        // Given only the base path, the task must reach /ok/7.html, the context the server
        // registered.
        MetadataInfo info = new MetadataFetchTask(null).doInBackground(base + "/ok");
        assertEquals("A, B", info.getDescription());
        assertEquals(0, info.online);
        assertEquals(4, info.totalListeners);
        // Fewer than seven fields and a non-numeric field each give null, as does the HTTP 500
        // from /bad.
        server.createContext("/short/7.html", exchange -> reply(exchange, 200, "1,1,2"));
        server.createContext("/nan/7.html", exchange -> reply(exchange, 200, "1,x,2,3,4,5,T"));
        assertNull(new MetadataFetchTask(null).doInBackground(base + "/short"));
        assertNull(new MetadataFetchTask(null).doInBackground(base + "/nan"));
        assertNull(new MetadataFetchTask(null).doInBackground(base + "/bad"));

        // A stream without tags gives the empty info; one that cannot be read gives null.
        assertSame(MetadataInfo.empty(), new StreamMetadataTask(null).doInBackground(base + "/untagged"));
        // The shadow throws for the data source made from this URL with no headers.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken", new java.util.HashMap<>()),
                new IllegalArgumentException());
        assertNull(new StreamMetadataTask(null).doInBackground(base + "/broken"));
    }

    @Test
    public void handlersShowWhatTheirCommentsSay() {
        Audio434391 activity = controller.get();
        AudioItem item = new AudioItem();
        item.title = "Item";
        item.description = "About";
        MetadataInfo info = new MetadataInfo();
        info.description = "Now";
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        // Each album has its own class for each handler, and both copies must behave alike.
        for (MetadataFetchTask.TrackListener listener : new MetadataFetchTask.TrackListener[] {
                new Audio434391_TrackMetadataListener(activity, item), new Audio434386_TrackMetadataListener(activity, item)}) {
            // Dropped so the next show creates and prepares the info dialog afresh.
            activity.removeDialog(2);
            listener.onMetadataFetched(info);
            idle();
            assertEquals("Item\n\nNow", text(R.id.title_text));
            // Code -2 records no page, while -3 and -1 each record it; the field is reset between
            // checks so each code is tested alone.
            listener.onFetchFailed("page", -2);
            assertNull(activity.lastBadHtml);
            listener.onFetchFailed("page", -3);
            assertEquals("page", activity.lastBadHtml);
            activity.lastBadHtml = null;
            listener.onFetchFailed("page", -1);
            assertEquals("page", activity.lastBadHtml);
            activity.lastBadHtml = null;
        }
        for (InfoCallback callback : new InfoCallback[] {new Audio434391_TrackInfoCallback(activity, item), new Audio434386_TrackInfoCallback(activity, item)}) {
            activity.removeDialog(2);
            callback.onTrackInfo(tags);
            assertEquals("Artist", text(R.id.artist_text));
            assertEquals("About", text(R.id.description_text));
            activity.removeDialog(2);
            // A null result clears the stored artist to "" and hides the artist view.
            callback.onTrackInfo(null);
            assertEquals("", activity.trackInfoArtist);
            assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        }
        for (Runnable runnable : new Runnable[] {new Audio434391_ItemInfoTask(activity, item), new Audio434386_ItemInfoTask(activity, item)}) {
            activity.removeDialog(2);
            // A stale artist from an earlier item must not show: the item-only task hides the
            // artist view.
            activity.trackInfoArtist = "Stale";
            runnable.run();
            assertEquals("Item", text(R.id.title_text));
            assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        }
        for (Runnable runnable : new Runnable[] {new Audio434391_TrackInfoErrorTask(activity), new Audio434386_TrackInfoErrorTask(activity)}) {
            // The error task dismisses the wait dialog and shows a toast; the reset keeps the next
            // round from passing on this round's toast.
            activity.showDialog(3);
            runnable.run();
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /** Long-presses a row, picks "Track info" and lets the fetch finish. */
    private void trackInfo(int row) throws Exception {
        pick(row);
        Audio434391 activity = controller.get();
        if (activity.metaTask != null) {
            // Waits up to 10 seconds for the background fetch; its result still arrives through
            // the main looper, hence the idle afterwards.
            activity.metaTask.get(10, SECONDS);
        }
        idle();
    }

    private void pick(int row) {
        Audio434391 activity = controller.get();
        // Robolectric's showDialog prepares a dialog only when it creates it (Android does on
        // every show), so the last info dialog is dropped first.
        activity.removeDialog(2);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays out the rows so that the long-pressed child exists.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).performLongClick();
        // Position 0 of the context menu is the "Track info" entry.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** Gives the activity a playlist of {url, title, description, type} rows the manager's way. */
    private void load(String folder, String[]... rows) {
        // Transposes the rows into four columns (urls, titles, descriptions, types), as expand
        // takes them; two rows give columns[0] = {url0, url1}.
        String[][] columns = new String[4][rows.length];
        for (int i = 0; i < rows.length; ++i) {
            for (int c = 0; c < 4; ++c) {
                columns[c][i] = rows[i][c];
            }
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        expander.folder = folder;
        Audio434391_PlaylistManager.setCurrentPlaylist(expander.expand(columns[0], columns[1], columns[2], columns[3]).build());
        // The activity reacts to this broadcast as it would after a real load; local broadcasts
        // are delivered through the main looper, hence the idle.
        LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(new Intent(Audio434391_PlaylistManager.ACTION_PLAYLIST_LOADED));
        idle();
    }

    /** A server on 127.0.0.1 whose /ok/7.html gives this body and whose /bad/7.html fails. */
    private String serve(String body, AtomicInteger badHits) throws Exception {
        // Port 0 picks a free port; the server is kept in the field so that tearDown stops it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok/7.html", exchange -> reply(exchange, 200, body));
        server.createContext("/bad/7.html", exchange -> {
            badHits.incrementAndGet();
            reply(exchange, 500, "");
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no body, whereas 0 would mean a chunked reply
        // of any length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView(int id) {
        // Reads from the most recently shown dialog, so calls made after a new show see the new
        // one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }
}
