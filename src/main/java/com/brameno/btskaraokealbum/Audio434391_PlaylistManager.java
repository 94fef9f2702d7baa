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

/**
 * This program works with lists of music files and attached details.
 * At the heart of the program is the "current playlist".
 * The main job of this {@link IntentService} is to create the current playlist
 * by either loading an existing {@link Playlist} or expanding from a resource,
 * or by expanding one then saving it to a {@link Playlist.PlaylistFile}.
 */
public class Audio434391_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.brameno.btskaraokealbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The ACTION_ constants begin with this prefix plus '.', and the EXTRA_ constants do not.
     */
    private static final String ACTION_PREFIX =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCES =
        "com.brameno.btskaraokealbum.Audio434391.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86400000, one day. It is used only when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The cached current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Broadcasts the results of the playlist operations.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flag to indicate if the playlist loading or expansion has
     * been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Instance constructor.
     */
    public Audio434391_PlaylistManager() {
        super("Audio434391_PlaylistManager");
    }

    /**
     * Gets an Intent that instructs the PlaylistManager to load the specified filename
     * regardless of the playlist's age.
     *
     * @param context  an Android context for the create Intent.
     * @param filename the playlist filename.
     * @return the load Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio434391_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename the playlist filename.
     * @param maxAge   how many milliseconds old does the file have to be to qualify
     *                 as "stale"; 0 or less means any age.
     * @return the loaded {@link Playlist} if created, otherwise {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before load() so that the time spent loading is not added to the file's
                // age.
                long nowMilliseconds = System.currentTimeMillis();

                // load the playlist file
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    return playlist;
                }

                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // determine if the retrieved playlist is "new" or "stale"
                long age = (nowMilliseconds - loader.lastUpdated);
                // A zero or negative maxAge turns the age check off. A negative age means
                // lastUpdated is later than now, and that also counts as stale. Example: maxAge
                // 86400000 and a file updated 90000000 ms ago gives STALE, and the caller gets
                // PLAYLIST_NOT_LOADED.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // get the playlist from the loader
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // hand the loaded playlist to AudioService
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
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
     * Gets the current PlaylistStatus.
     *
     * @param context an Android context
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so that static callers can read it without the service
        // instance, including after the service has stopped.
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // convert the status name to a PlaylistStatus value
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + '.';
    }

    /**
     * Access the currently cached playlist.
     *
     * @return the cached playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service, which IntentService stops once its queue
        // is empty.
        return currentPlaylist;
    }

    /**
     * Sets the cached playlist.
     *
     * @param playlist cached playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Determines if the PlaylistManager is in the middle of expanding.
     *
     * @param context an Android context
     * @return {@code true} if the PlaylistManager is in the middle of expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // This reads the stored status, so it reports the last status written, even by an instance
        // that has since stopped.
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the PlaylistManager is in the middle of loading or expanding.
     *
     * @param context an Android context
     * @return {@code true} if the PlaylistManager is in the middle of loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the PlaylistManager is in the middle of saving or expanding.
     *
     * @param context an Android context
     * @return {@code true} if the PlaylistManager is in the middle of saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (
            playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves the specified playlist to a file.
     * @param playlist the Playlist to save.
     * @param filename the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for saving, so the cancel paths in onDestroy and
        // onStartCommand reach this object.
        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // broadcast the PLAYLIST_SAVED event with the filename and notify any receivers
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the PlaylistManager.
     *
     * @param status the PlaylistManager status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows, and getStatus in a receiver reads it.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   the filename, if applicable.
     * @param playlistId the playlist ID, if applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error and notify any receivers
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field as it is now, so setStatus must be called before this
        // method, or receivers get the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get a broadcast manager to send success/failure notifications
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the PlaylistFile being written, so it is left alone
        // here; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit 0 from createLoadIntent loads the file whatever its age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a cancelled load is reported as an ERROR
                    // with CANCELLED_LOADING, even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    if (playlist != null) {
                        // broadcast the PLAYLIST_LOADED event with the playlist's id and notify any receivers
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast so that receivers calling
                        // getCurrentPlaylist get this playlist.
                        this.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        // broadcast the PLAYLIST_NOT_LOADED event with the status and filename and notify any receivers
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String filename;
                final boolean isSave;

                // start from the cached playlist
                Playlist playlist = null;
                // Expanding needs a cached playlist, normally set by an earlier LOAD; with none,
                // ERROR_EXPANDING is broadcast with no ID.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null) {
                    final String sourcePlaylistId = srcPlaylist.playlistId;
                    // All four resource IDs are needed; 0 is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException for any missing extra.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // asks to save, and savePlaylist then reports ERROR_SAVING.
                    isSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false));
                    if (cancelled)
    {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, srcPlaylist.playlistId);
    }
    else
    if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // create the playlist expander
                            expander = new Playlist.PlaylistExpander(srcPlaylist.playlistId, srcPlaylist.name);
                            if (expander != null) {
                                // get the string resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the ID and name, so the folder
                                // and extra fields are copied over for the expanded playlist to
                                // keep them.
                                expander.folder = srcPlaylist.folder;
                                expander.extraB = srcPlaylist.extraB;
                                expander.extraA = srcPlaylist.extraA;
                                expander.extraC = srcPlaylist.extraC;
                                // expand the playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Returning here means a cancelled expansion is never reported as EXPANDED and
                    // is never saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // broadcast the PLAYLIST_EXPANDED event with the playlist's id and notify any receivers
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast so that receivers see the
                            // expanded playlist and not the source.
                            this.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (isSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist srcPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, while onHandleIntent
                // works through its queue one intent at a time on a worker thread. Setting these
                // volatile flags here is what lets a load or expand that is already running see
                // the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent still goes through to the queue; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
