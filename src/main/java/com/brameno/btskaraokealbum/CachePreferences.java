package com.brameno.btskaraokealbum;

/** Whether the audio cache is used: it is. */
public class CachePreferences {
    public static boolean isEnabled() {
        return true;
    }
}
