/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static readStatus helpers can report
 * progress to other components. The static currentPlaylist holds the last playlist loaded,
 * expanded or set. EXPAND builds a new playlist from it plus string-array resources named in the
 * intent, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
 */
package com.brameno.btskaraokealbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio434386_PlaylistManager extends IntentService {

    /**
     * Shared start of every action and broadcast name below, also returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.brameno.btskaraokealbum.Audio434386.PlaylistManager.";
    // The name of the shared preferences holding the status of the service.
    private static final String PREFERENCES_NAME = "com.brameno.btskaraokealbum.Audio434386.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    private static final String EXTRA_PREFIX = "com.brameno.btskaraokealbum.PlaylistManager.extra.";
    // The name of the album file associated with the playlist to be loaded.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // The maximum age for a stored playlist to be considered fresh.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // The default maximum age of a stored playlist file.
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;
    // ------------------------------------------------------------------------
    // The resource IDs of the files, titles, descriptions and track types for an expanded playlist.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // ------------------------------------------------------------------------
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // The actions available.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // The local broadcasts sent.
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // The playlist last loaded or expanded.
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this instance. It is volatile because onStartCommand runs on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader or expander in use, kept so onStartCommand and onDestroy can cancel it from the
     * main thread. A save reuses playlistLoader for its file writer.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // ------------------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio434386_PlaylistManager() {
        super("Audio434386_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age test in loadPlaylist, so any readable stored playlist
     * counts as FRESH. The explicit class makes the intent reach only this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio434386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, cannot be read, is too old, or the loader reports
     * cancellation or an error. On a cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // call.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastModified = playlistLoader.lastUpdated;
                    long age = currentTime - lastModified;
                    // && binds tighter than ||, so this reads: no limit, or an age from 0 up to
                    // the limit inclusive. Example: a playlist saved 1,000 ms ago passes the
                    // one-day default, while a lastUpdated in the future gives a negative age and
                    // STALE.
                    if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // onPlaylistLoaded receives the result here; currentPlaylist is assigned
                        // later by onHandleIntent, and only after its cancel checks.
                        AudioService.onPlaylistLoaded(result);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Gives UNKNOWN when nothing is stored yet. Otherwise valueOf turns the name written by
        // setStatus back into the enum, so the two must stay in step.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, //
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            String statusString = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return (status);
    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // SAVING is stored before writing, which keeps onDestroy from cancelling playlistLoader
        // during the save. Success stores SAVED and broadcasts PLAYLIST_SAVED with the filename. A
        // null playlist, a null or empty filename, or an IOException each end as ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field changes first, then the same value is stored under STATUS. commit writes
        // synchronously, so readStatus callers see the new value once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, //
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status gives the reason, so setStatus must run before this call. Filename
        // and playlist id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready before any intent is handled
        // because onCreate runs first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading that may be going on unless we are saving, which is allowed to complete.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Cancel any expanding that may be going on.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // Error loading
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // Otherwise, load the playlist with the given filename.
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancelled loading.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || //
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        // Any cancel signal wins over a loaded result: the service flag, a
                        // cancelled loader, or a cancelled expander from this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        // Loaded a fresh playlist so broadcast that status.
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentToSend = new Intent();
                            intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            //noinspection AssignmentToStaticFieldFromInstanceMethod
                            currentPlaylist = playlist;
                            intentToSend.putExtra(EXTRA_FILENAME, filename);
                            intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(intentToSend);
                        }
                        // No fresh playlist could be loaded
                    } else {
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        intentToSend.putExtra(EXTRA_STATUS, status.name());
                        intentToSend.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentToSend);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the related checks report it while
                // the resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                String basePlaylistId = null;
                // A snapshot of the static field; it is null when nothing has been loaded, set or
                // expanded yet.
                Playlist basePlaylist = currentPlaylist;
                // Error expanding.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    basePlaylistId = basePlaylist.playlistId;
                    // Each id defaults to 0 when its extra is missing; the four arrays are handed
                    // to the expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Cancelled expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist
                                        .name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    // The constructor gives the expander the base's id and name,
                                    // and these lines copy the base's folder and its three extra
                                    // fields.
                                    expander.folder = basePlaylist.folder;
                                    expander.extraA = basePlaylist.extraA;
                                    expander.extraB = basePlaylist.extraB;
                                    expander.extraC = basePlaylist.extraC;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancelled expanding.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // This check runs after the build, so a cancel that arrives during expand
                        // discards any result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        // Expanded the playlist so broadcast that.
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist switches
                        // to it below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentToSend = new Intent();
                            intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static field changes before the broadcast goes
                            // out.
                            currentPlaylist = expandedPlaylist;
                            intentToSend.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcaster.sendBroadcast(intentToSend);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist replaces EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING, so the stored status ends with the save's outcome.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        // Error expanding
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever currentPlaylist holds now; a null one ends as
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // This is called whenever an intent is sent to the service where the intent was initiated with startService.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling takes precedence over possibly queued actions.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so these flags
            // reach a load or expand that is already running instead of waiting behind it.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, but onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }

} // End of the Audio434386_PlaylistManager class.
