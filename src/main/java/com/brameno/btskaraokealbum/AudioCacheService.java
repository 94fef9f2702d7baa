/*
 * Keeps an in-memory cache map of downloaded audio files keyed by source URI, saves it to named
 * cache files, and runs downloads under a foreground notification. Callers reach it through the
 * binder or through start intents. onStartCommand and the public methods start the loader, saver,
 * downloader and updater services, whose results come back as local broadcasts to the four inner
 * receivers; these update cacheMap and send AudioCache broadcasts of their own. A static registry
 * maps cache file names to maps, because the intents sent to those services carry only a file
 * name. currentFilename, savingFilename and loadingFilename track which file is active and which
 * save and load are running, while activeDownloads and pendingDownloads decide when unsaved
 * changes are written and the notification is dropped.
 */
package com.brameno.btskaraokealbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance of the service in the process and created on first registration;
     * the field itself is never reset, so maps stay reachable by file name after this service is
     * destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Puts map under filename, or removes the entry when map is null, which matters because
     * ConcurrentHashMap rejects null values. A null or empty filename is ignored, so a call made
     * while currentFilename is empty does nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, map);
        }
    }
    /**
     * Returns null for a null or empty name, before anything was registered, and for a name with
     * no entry; switchToFile treats null as a file not yet loaded.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0) return null;
        if (cacheMaps == null) {
            return null;
        } else {
            return cacheMaps.get(filename);
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Foreground slots taken by downloadFile and not yet given back; every release clamps it at
     * zero, so a surplus release cannot push it below zero.
     */
    private int activeDownloads;

    /**
     * Must be set in onCreate before any receiver registers or any broadcast helper runs.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is cacheMap; empty means no file has been chosen yet, and
     * changeCurrentFile then switches with fillIn true.
     */
    private String currentFilename = "";
    /**
     * Name of the save that is running, or empty; saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends; the saver receiver loads it, and loadFile clears
     * it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * Name of the load that is running, or empty; loadFile will not start a second load of the
     * same name while it is set.
     */
    private String loadingFilename;
    /**
     * Stamped on each status change, after a plain load and after a merge; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save that is running; it is copied to lastSaveTime only when that save's
     * SAVED broadcast arrives.
     */
    private long saveStartTime;

    /**
     * When not null, it is told of each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.AudioCacheApiListener listener;
    /**
     * Handed to every map the service adopts, so delete results the map reports become DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced by switchToFile and by the merge path; the map made here gets its status listener
     * only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Handed to every adopted map as its status listener. Each call stamps lastChangeTime, so the
     * change counts as unsaved, and then broadcasts the new status.
     */
    private AudioCacheApi.AudioCacheApiListener cacheStatusListener = new AudioCacheApi.AudioCacheApiListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Source URIs whose result broadcast gives back a foreground slot. It is set to null whenever
     * it empties, which is why isPending and addPendingDownload check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Makes filename current. With no map registered under the name, it starts from a fresh empty
     * map, registers it, and asks the loader for the file; the LOADED broadcast later calls back
     * here with fillIn true. With a map registered, it wires both listeners into that map and
     * adopts it. With fillIn, and when that map is not the one already in use, it first passes the
     * map in use to its mergeFrom.
     */
    private void switchToFile(String filename, boolean fillIn) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.cacheStatusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.cacheStatusListener = cacheStatusListener;
            if (fillIn && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Writes cacheMap under currentFilename only when hasUnsavedChanges is true; it runs when the
     * last download slot is given back and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cacheMap);
        }
    }
    /**
     * Changes are unsaved when a status change was stamped after the last completed save started.
     * lastSaveTime is the start time of the save whose SAVED broadcast arrived, so a change
     * stamped while the save was running still counts as unsaved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }
    /**
     * Built once and reused, so progress updates only change the text and progress on the same
     * builder. The "audio_cache" id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Records in private preferences, under "notfound_" plus the name, that filename has no cache
     * file left. mergeCacheFile reads the same key and skips the name; apply writes the value in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    /**
     * Saves the map current at call time, even when filename is not currentFilename.
     */
    private void saveFile(String filename) { saveCache(filename, cacheMap); }
    /**
     * Starts one save. It returns early for an empty name, a null map, or a name already being
     * saved, so repeated requests during a save are dropped, not queued. The map is registered
     * under the name first because the saver intent carries only the file name. A save for a
     * different name replaces savingFilename and saveStartTime, so the earlier save's result no
     * longer matches in the saver receiver.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService from API 26 on and startService below it.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * ArraySet keeps each URI once, so a second add for the same URI changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    /**
     * False for a null URI or an absent set, so the result handlers can pass any extra straight
     * in.
     */
    boolean isPending(String fromUri) { return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri); }

    /**
     * Starts the loader for filename unless that same name is already loading; the result arrives
     * in AudioCacheLoaderReceiver, which clears loadingFilename. Starting the queued name also
     * empties the queue.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * These three forward to cacheMap and do nothing while it is null, as it is after onDestroy.
     */
    public void updateProgress(String fromUri, int percentComplete) {
        if (cacheMap != null) {
            cacheMap.updateProgress(fromUri, percentComplete);
        }
    }
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public void setItemAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, available);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. It returns false when there is no map, the URI is empty, or caching is disabled. A
     * pending URI returns before activeDownloads is touched, so a repeated request takes no extra
     * slot.
     */
    public boolean downloadFile(String fromUri, boolean isOverwriteExisting, boolean isAutoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // activeDownloads counts startForeground calls. Every DOWNLOADED, CANCELLED or ERROR event
        // for a pending URI, from the downloader or the updater, takes one off, and at zero the
        // cache is saved and the notification removed. A call that ends without a download takes
        // its own one off again before it returns, and at zero only removes the notification.
        activeDownloads++;
        // Foreground starts before any check, so every path that starts no download calls
        // releaseForeground. Example: a URI already on disk takes activeDownloads from 0 to 1, and
        // releaseForeground takes it back to 0, which removes the notification.
        startForeground(R.id.audio_download_notification, n);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file is gone from disk falls through and is downloaded again.
            if (!isOverwriteExisting && cacheMap.contains(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent inIntent = new Intent()
                            .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", fromUri)
                            .putExtra("com.brameno.btskaraokealbum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(inIntent);
                    releaseForeground();
                    return true;
                }
            }
            // With caching disabled nothing is queued, and the slot is given back at the end.
            if (CachePreferences.isEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created before the path is made and handed to the
                // downloader; the result of mkdirs is not checked.
                new File(cacheMap.getCacheDir()).mkdirs();
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.brameno.btskaraokealbum.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.brameno.btskaraokealbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", isAutoplay);
                // FileDownloaderReceiver reads this same extra from each downloader broadcast and
                // compares it with currentFilename to decide isCurrent.
                intent.putExtra("com.brameno.btskaraokealbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.brameno.btskaraokealbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false. isOverwriteExisting only decides whether an
                // existing entry is reused above.
                intent.putExtra("com.brameno.btskaraokealbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.brameno.btskaraokealbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked only after the downloader is started; from then on a repeated request for
                // the URI returns true at the top without taking a slot.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }
    /**
     * Takes one off activeDownloads and removes the notification at zero; a download still
     * pending keeps the service in the foreground.
     */
    private void releaseForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }
    /**
     * Shortcut with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String fromUri) { return downloadFile(fromUri, false, false, null); }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The slot is given back later by the
     * CANCELLED broadcast, not here.
     */
    public void cancelDownload(String fromUri) {
        if (fromUri == null || fromUri.length() == 0 || cacheMap == null) return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;
        Intent intent = new Intent("com.brameno.btskaraokealbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.brameno.btskaraokealbum.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.brameno.btskaraokealbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }
    /**
     * Returns false when there is no map, the URI is empty, caching is disabled, or the URI is
     * unknown. Once the item is known it returns true, even when its path is empty and nothing is
     * removed. A missing file is marked unavailable at once; an existing one is handed to
     * DeleteTask, whose callback marks it only on success.
     */
    public boolean deleteFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;
        if (!CachePreferences.isEnabled()) return false;
        if (cacheMap.contains(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path == null || path.length() == 0) return true;
            File file = new File(path);
            if (file.exists()) {
                new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setAvailable(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setAvailable(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * With no map these fall back to CacheItem.empty(), false, false and an empty path.
     */
    public CacheItem getCacheItem(String fromUri) { return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty(); }
    public boolean isLoaded(String fromUri) { return cacheMap != null ? cacheMap.isLoaded(fromUri) : false; }
    public boolean isInCache(String fromUri) { return cacheMap != null ? cacheMap.contains(fromUri) : false; }
    public String getCachePath(String fromUri) { return cacheMap != null ? cacheMap.getPath(fromUri) : ""; }
    /**
     * filename must not be null; an empty name or the current name does nothing. Example: current
     * "a", new "b": the map is registered and saved under "a", then "b" is adopted without
     * merging. With no current file, "b" is adopted with fillIn, so the map built before any file
     * was chosen is passed to mergeFrom. With no map at all, "b" is adopted without merging.
     */
    public void changeCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }
    /**
     * Asks the loader to read filename with MERGE_AND_DELETE set; AudioCacheLoaderReceiver then
     * merges it into the current map and deletes the file. Empty names, names marked not found and
     * the current file are skipped, and filename must not be null.
     */
    public void mergeCacheFile(String filename) {
        if (filename.length() == 0) return;
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (notfound) return;
        if (filename.equals(currentFilename)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
        loadIntent.putExtra("com.brameno.btskaraokealbum.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance with no lights, vibration,
        // badge or lock-screen content keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
        // A null map or AudioCacheMap.EMPTY is replaced by a fresh map, and the status listener is
        // attached either way, since the map from the field initializer has none.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.cacheStatusListener = cacheStatusListener;
        // Each receiver is registered once, guarded by its null check, and unregistered in
        // onDestroy. Putting CATEGORY_DEFAULT in a filter lets broadcasts that carry that category
        // match it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameno.btskaraokealbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brameno.btskaraokealbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brameno.btskaraokealbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brameno.btskaraokealbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brameno.btskaraokealbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset together with registration, so no save counts as running when the receiver
            // starts listening.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Reset for the same reason, so the first loadFile for any name is not skipped.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast reaches the service while it shuts
        // down. Clearing savingFilename here keeps the save below from being skipped as already
        // running; its result is not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes are handed to the saver service, which is started as a separate service.
        saveIfChanged();
        // The map stays in the static registry after this service is gone, so its listeners are
        // cleared to drop references back to this instance.
        if (cacheMap != null) {
            cacheMap.cacheStatusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every start intent must carry an action. START and SET_ITEM only make sure the service is
     * running. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges is true. START_NOT_STICKY
     * means a killed service is not restarted unless start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.START")) {
        } else if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.DOWNLOAD")) {
            // The result of downloadFile is not reported back to whoever sent this intent.
            downloadFile(intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.brameno.btskaraokealbum.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * These helpers send the service's own AudioCache broadcasts, all with CATEGORY_DEFAULT; the
     * local broadcast manager delivers them later on the main thread.
     */
    void broadcastDeleted(String key, String path) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", key)
                .putExtra("com.brameno.btskaraokealbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    void broadcastDownloaded(String key, String path) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", key)
                .putExtra("com.brameno.btskaraokealbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, sent when no message or key is
     * at hand.
     */
    void broadcastError() {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.brameno.btskaraokealbum.extra.FILE", key);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    /**
     * status must not be null, because its name() is sent.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.STATUS", status.name())
                .putExtra("com.brameno.btskaraokealbum.extra.FILE", key);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
    void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent()
                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Handles loader results. A plain load is accepted only for the current file, and CANCELLED,
     * FILE_NOT_FOUND and ERROR only for the load that is running. Merge loads are told apart by
     * the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache into the current one, then delete the loaded file
                    boolean success = false;
                    // The loaded map becomes the current map, with the previous map passed to its
                    // mergeFrom. It is registered under currentFilename, so the current name now
                    // points at the merged map. The source file is then deleted, marked not found
                    // so later mergeCacheFile calls skip it, and dropped from the registry under
                    // its own name.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // Null when nothing was registered under the loaded name; then nothing is
                        // merged and no LOADED is sent.
                        AudioCacheMap loadedCache = getCacheMap(filename);
                        if (loadedCache != null) {
                            loadedCache.mapListener = mapListener;
                            loadedCache.cacheStatusListener = cacheStatusListener;
                            if (loadedCache != cacheMap && cacheMap != null) {
                                loadedCache.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedCache;
                            registerCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the result of the delete is ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteTask(new DeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after another file became current is ignored.
                    if (filename.equals(currentFilename)) {
                        // The map registered for the loaded name is adopted. If it is not the map
                        // switchToFile put there, the map in use is passed to its mergeFrom.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamped so the loaded state counts as unsaved until the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                // Only the load that is running is reported as cancelled; a late result for
                // another name changes nothing.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked, so mergeCacheFile stops asking for
                // it; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Every outcome of the tracked save clears savingFilename and then starts the queued load, if
     * any, so that load waits until the save has ended. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, and it moves to the save's start
                    // time. Example: a change at 100, a save started at 200, a change at 250,
                    // SAVED at 300: lastSaveTime becomes 200, and since 250 > 200 the change stays
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent()
                            .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.brameno.btskaraokealbum.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile already clears queuedFilename when it starts that name;
                        // clearing it here also covers a load that loadFile skipped because the
                        // same name was already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from the updater, which records downloads asked for under a cache file other
     * than the current one. A pending key gives back its foreground slot, and when the count
     * reaches zero unsaved changes are saved and the notification is removed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameno.btskaraokealbum.extra.KEY");
                if (key == null || key.length() == 0) return;
                String path = intent.getStringExtra("com.brameno.btskaraokealbum.extra.PATH");
                boolean isAutoplay = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", false);
                if (isAutoplay) {
                    // The autoplay PendingIntent is fired here; a cancelled one is ignored.
                    PendingIntent autoplay = intent.getParcelableExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY_INTENT");
                    if (autoplay != null) {
                        try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                boolean isPending = isPending(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        // An emptied set is dropped, which matches the null checks in isPending
                        // and addPendingDownload.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A key that was not pending is still announced as downloaded but gives back
                    // no slot.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only give back the slot of a pending key; no status change
                // and no broadcast is sent for them here.
                String key = intent.getStringExtra("com.brameno.btskaraokealbum.extra.KEY");
                if (key == null || key.length() == 0) return;
                boolean isPending = isPending(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameno.btskaraokealbum.extra.KEY");
                if (key == null || key.length() == 0) return;
                boolean isPending = isPending(key);
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles downloader broadcasts. isCurrent is true when the download was asked for under
     * currentFilename; otherwise cacheMap is still updated when its isLoaded is true for the URI.
     * The action checks are separate ifs, but an action matches at most one of them, and an empty
     * FROM_URI ends the handler.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String intentCacheFilename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not current, so such results reach cacheMap only through
            // isLoaded.
            boolean isCurrent = (intentCacheFilename != null && intentCacheFilename.equals(currentFilename));
            if ("com.brameno.btskaraokealbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isLoaded(fromUri)) {
                    String toPath = intent.getStringExtra("com.brameno.btskaraokealbum.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending, so its later result gives back a slot, even when it
                    // was asked for under another cache file.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent()
                            .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", fromUri)
                            .putExtra("com.brameno.btskaraokealbum.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.brameno.btskaraokealbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isLoaded(fromUri)) {
                    String toPath = intent.getStringExtra("com.brameno.btskaraokealbum.extra.TO_PATH");
                    cacheMap.setAvailable(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A download asked for under the current file counts as holding a slot even
                    // when it is no longer in pendingDownloads.
                    boolean isPending = isCurrent || isPending(fromUri);
                    // The URI leaves pendingDownloads whether or not a slot is given back.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads for another cache file are recorded by the updater service
                if (!isCurrent) {
                    // A result that is not current is forwarded even if cacheMap already recorded
                    // it above. The downloader's extras are copied and KEY, PATH and the cache
                    // file name are added, so the updater also gets the autoplay flag and intent.
                    // A missing cache name, URI or path stops the hand-off.
                    final String toPath = intent.getStringExtra("com.brameno.btskaraokealbum.extra.TO_PATH");
                    if (intentCacheFilename == null || intentCacheFilename.length() == 0) return;
                    if (fromUri == null || fromUri.length() == 0) return;
                    if (toPath == null || toPath.length() == 0) return;
                    Intent updateIntent = new Intent("com.brameno.btskaraokealbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.brameno.btskaraokealbum.extra.AUDIO_CACHE_FILENAME", intentCacheFilename);
                    updateIntent.putExtra("com.brameno.btskaraokealbum.extra.KEY", fromUri);
                    updateIntent.putExtra("com.brameno.btskaraokealbum.extra.PATH", toPath);
                    // Started as a foreground service, so on API 26 and up the updater has to call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }
            if ("com.brameno.btskaraokealbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isLoaded(fromUri)) {
                    long progress = intent.getLongExtra("com.brameno.btskaraokealbum.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.brameno.btskaraokealbum.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brameno.btskaraokealbum.extra.TO_PATH");
                    // The notification text is the last path segment, split at '/' or else at a
                    // backslash. Example: "/x/cache/song.mp3" gives "song.mp3", and a null path
                    // gives empty text.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int sepindex = filename.lastIndexOf('/');
                        if (sepindex < 0) sepindex = filename.lastIndexOf('\\');
                        if (sepindex >= 0) filename = filename.substring(sepindex + 1);
                    }
                    // Both byte counts are cast to int for setProgress, so the bar tracks sizes
                    // only up to Integer.MAX_VALUE bytes; a missing extra defaults to 0.
                    Notification n = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.brameno.btskaraokealbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isLoaded(fromUri)) {
                    // The status changes only for a URI the current map covers; the slot handling
                    // below runs either way.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
                boolean isPending = isPending(fromUri);
                // Only a download that holds a foreground slot gives one back, also when it
                // was asked for under another cache file.
                if (isPending || isCurrent) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brameno.btskaraokealbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || cacheMap.isLoaded(fromUri)) {
                    // A message from the downloader is passed on with the URI as FILE; without
                    // one, the generic error is sent.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.brameno.btskaraokealbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent()
                                .setAction("com.brameno.btskaraokealbum.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.brameno.btskaraokealbum.extra.ERROR_MESSAGE", errorMessage)
                                .putExtra("com.brameno.btskaraokealbum.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
                boolean isPending = isPending(fromUri);
                if (isPending || isCurrent) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
