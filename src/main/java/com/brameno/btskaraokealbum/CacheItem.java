package com.brameno.btskaraokealbum;

/** The cache state of one URL: its status, its file and whether the file can be played. */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean available;
    public Status status = Status.NONE;
    public String filePath = "";
    /** How far the track has played, in percent; AudioCacheService.updateProgress sets it. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
