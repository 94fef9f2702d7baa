package com.brameno.btskaraokealbum;

/** Receives the tags of a track. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
