/*
 * Runs the two playlist managers, Audio434391_PlaylistManager and Audio434386_PlaylistManager,
 * through album starts and through intents delivered straight to them, and checks the local
 * broadcasts they send. A receiver registered before each test turns every broadcast into a short
 * string: the last segment of the action, then the STATUS extra if there is one. Each test can
 * then compare the whole sequence with one list. The album screen drives load, expand and save by
 * itself on start and from its refresh item. The other tests build their intents from the prefixes
 * below.
 */
package com.brameno.btskaraokealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * An action is one of these prefixes plus "action." or "broadcast." and a name; each manager
     * has its own prefix, while both use the same extra prefix.
     */
    private static final String PREFIX_391 = "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.";
    private static final String PREFIX_386 = "com.brameno.btskaraokealbum.Audio434386.PlaylistManager.";
    private static final String EXTRA = "com.brameno.btskaraokealbum.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidServices services = new AndroidServices().bindAlbumServices();
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {PREFIX_391, PREFIX_386}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An IntentFilter rejects an intent that has a category the filter lacks; adding the
        // default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, an action ending in ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
                // is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio434391> album;

    /** Closes the album screen that is open, which saves its playlist. */
    private void closeAlbum() {
        album.pause().stop().destroy();
        services.run();
    }

    private Audio434391 startAlbum() {
        // Cleared first, so the list holds only the broadcasts sent from this start onwards.
        received.clear();
        album = Robolectric.buildActivity(Audio434391.class).setup();
        services.run();
        return album.get();
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsAndAStaleFileIsExpandedAgain() {
        startAlbum();
        // With no saved file, the manager reports NOT_FOUND, expands the playlist from resources
        // and saves it as Audio434391_playlist.json.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        File file = app.getFileStreamPath("Audio434391_playlist.json");
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio434391_PlaylistManager.getStatus(app));

        closeAlbum();
        // The second start finds the saved file and loads it, and its three tracks come back.
        startAlbum();
        assertEquals("PLAYLIST_LOADED", received.get(0));
        assertEquals(3, Audio434391_PlaylistManager.getCurrentPlaylist().size());

        closeAlbum();
        // Moves the file's modification time back two days (2 × 86400000 ms), so the next start
        // treats it as STALE and expands again.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        startAlbum();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpanded() {
        Audio434391 activity = startAlbum();
        // The action bar is a platform view, so its id is looked up at run time in the "android"
        // package.
        int actionBar = activity.getResources().getIdentifier("action_bar", "id", "android");
        Toolbar toolbar = activity.getWindow().getDecorView().findViewById(actionBar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expand and the save are pending,
        // and collapses once they are done.
        assertTrue(refresh.isActionViewExpanded());
        received.clear();
        services.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void managerReportsEachFailure() throws Exception {
        // These intents carry no playlist, no resource ids and a file that is not JSON; each
        // failure gets its own status, in delivery order.
        Audio434391_PlaylistManager.setCurrentPlaylist(null);
        services.deliver(new Intent(PREFIX_391 + "action.EXPAND", null, app, Audio434391_PlaylistManager.class));
        services.deliver(new Intent(PREFIX_391 + "action.SAVE", null, app, Audio434391_PlaylistManager.class));
        try (FileWriter out = new FileWriter(app.getFileStreamPath("bad.json"))) {
            out.write("not json");
        }
        services.deliver(new Intent(PREFIX_391 + "action.LOAD", null, app, Audio434391_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "bad.json"));
        services.run();
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
    }

    private Intent expandIntent(String prefix, Class<?> manager) {
        // Points either manager at Audio434391's four resource arrays, so both expand to the same
        // three tracks.
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio434391_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio434391_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio434391_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio434391_track_types);
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheIdlePlayer() {
        AudioService player = services.get(AudioService.class);
        Playlist base = new Playlist.PlaylistExpander("album", "Album").build();
        // Player and manager start from the same bare playlist with nothing expanded into it;
        // afterwards the player holds three tracks, so the manager handed its result on.
        player.setPlaylist(base);
        Audio434391_PlaylistManager.setCurrentPlaylist(base);
        services.deliver(expandIntent(PREFIX_391, Audio434391_PlaylistManager.class));
        services.run();
        assertEquals(3, player.getPlaylist().size());

        player.setPlaylist(base);
        Audio434386_PlaylistManager.setCurrentPlaylist(base);
        services.deliver(expandIntent(PREFIX_386, Audio434386_PlaylistManager.class));
        services.run();
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void secondManagerExpandsKeepingTheFolderSavesLoadsAndCancels() {
        Playlist base = new Playlist.PlaylistExpander("album", "Album").build();
        // The folder set on the base playlist must survive expansion.
        base.folder = "Audio434391/playlist_859943_731979_434391";
        Audio434386_PlaylistManager.setCurrentPlaylist(base);
        // SAVE_AFTER_EXPANDING makes the manager write album.json right after expanding, and the
        // load below reads that file back.
        services.deliver(expandIntent(PREFIX_386, Audio434386_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "album.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Read straight after deliver, with no services.run(), so delivery has handled the intent
        // before it returns.
        Playlist expanded = Audio434386_PlaylistManager.getCurrentPlaylist();
        assertEquals(base.folder, expanded.folder);
        assertEquals("Track 3", expanded.getItem(2).title);

        services.deliver(Audio434386_PlaylistManager.createLoadIntent(app, "album.json"));
        // A file just written reads as FRESH, and the loaded playlist equals the expanded one.
        assertEquals(PlaylistStatus.FRESH, Audio434386_PlaylistManager.readStatus(app));
        assertTrue(expanded.isEqualTo(Audio434386_PlaylistManager.getCurrentPlaylist()));

        Audio434386_PlaylistManager manager = services.get(Audio434386_PlaylistManager.class);
        // CANCEL goes through onStartCommand, and the load is then passed to onHandleIntent
        // directly; that load ends in ERROR CANCELLED_LOADING, after the earlier broadcasts.
        manager.onStartCommand(new Intent(PREFIX_386 + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio434386_PlaylistManager.createLoadIntent(app, "album.json"));
        services.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_LOADING"), received);
    }
}
