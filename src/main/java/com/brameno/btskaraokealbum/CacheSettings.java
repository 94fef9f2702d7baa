package com.brameno.btskaraokealbum;

/** The audio cache's settings, in their plainest form: files are kept, nothing downloads by itself. */
public class CacheSettings {
    public static boolean isKeepCache() {
        return true;
    }

    public static boolean isAutoDownload() {
        return false;
    }
}
