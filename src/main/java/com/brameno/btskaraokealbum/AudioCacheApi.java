package com.brameno.btskaraokealbum;

/** The audio cache, as its clients see it. */
public interface AudioCacheApi {
    interface AudioCacheApiListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
