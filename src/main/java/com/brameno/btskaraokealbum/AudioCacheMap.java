package com.brameno.btskaraokealbum;

/** The cache items by URL key. */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheMapListener mapListener;
    public AudioCacheApi.AudioCacheApiListener cacheStatusListener;

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean contains(String key) { return false; }
    public boolean isLoaded(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setStatus(String key, CacheItem.Status status) { }
    public void setAvailable(String key, boolean available) { }
    public void updateProgress(String key, int percentComplete) { }
    public String getPath(String key) { return ""; }
    public void setItemPath(String key, String path) { }
    public String createPath(String key) { return ""; }
    public String getCacheDir() { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
