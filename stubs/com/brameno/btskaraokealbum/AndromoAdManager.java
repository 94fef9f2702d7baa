package com.brameno.btskaraokealbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads and shows no ads and
 * leaves the ad layout as it is.
 */
public class AndromoAdManager {
    public static void initialize(Activity activity, LinearLayout adLayout) {
    }

    public static void clobberPlaylistManager() {
    }
}
