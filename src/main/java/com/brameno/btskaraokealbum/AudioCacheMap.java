package com.brameno.btskaraokealbum;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by URL key. A status change is told to cacheStatusListener; AudioCacheLoader and
 * AudioCacheSaver read and write the items as a JSON cache file.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The app's cache folder on external storage. The map has no Context, so AudioCacheLoader
     * hands the folder in; it is "" until a loader has run.
     */
    static String cacheDir = "";

    public CacheMapListener mapListener;
    public AudioCacheApi.AudioCacheApiListener cacheStatusListener;
    /** Read off the main thread by TrackCacheTask and the saver, hence concurrent. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean contains(String key) { return items.containsKey(key); }
    public boolean isLoaded(String key) { return items.containsKey(key); }
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }
    public CacheItem.Status getStatus(String key) { return getItem(key).status; }

    /** The setters add an item for a key the map does not hold yet. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        if (item.status == status) return;
        item.status = status;
        if (cacheStatusListener != null) {
            cacheStatusListener.onStatusChanged(key, status);
        }
    }
    public void setAvailable(String key, boolean available) { itemFor(key).available = available; }
    public void updateProgress(String key, int percentComplete) { itemFor(key).progress = percentComplete; }
    public String getPath(String key) { return getItem(key).filePath; }
    public void setItemPath(String key, String path) { itemFor(key).filePath = path; }

    /**
     * The file is named after the URL's last path segment, prefixed with the URL's hash so that
     * two URLs ending alike get two files.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) name = "";
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^\\w.-]", "_")).getPath();
    }
    public String getCacheDir() { return cacheDir; }

    /** Takes in all of other's items; where both hold a key, other's item wins. */
    public void mergeFrom(AudioCacheMap other) { items.putAll(other.items); }
}
