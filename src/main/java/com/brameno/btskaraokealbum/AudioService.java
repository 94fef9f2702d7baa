package com.brameno.btskaraokealbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's playback service. */
public class AudioService extends Service {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** Index at which an auto-started playlist begins. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public String getPlayAction() { return "com.brameno.btskaraokealbum.audio.action.PLAY"; }
    public String getPauseAction() { return "com.brameno.btskaraokealbum.audio.action.PAUSE"; }
    public String getStopAction() { return "com.brameno.btskaraokealbum.audio.action.STOP"; }
    public String getPrevAction() { return "com.brameno.btskaraokealbum.audio.action.PREV"; }
    public String getNextAction() { return "com.brameno.btskaraokealbum.audio.action.NEXT"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    public String getCurrentTitle() { AudioItem item = getCurrentItem(); return item != null ? item.title : ""; }
    public boolean hasTrack() { return getCurrentItem() != null; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStreaming() { AudioItem item = getCurrentItem(); return item != null && !item.isAsset(); }
    public PlaybackState getState() { return state; }
    public boolean needsReload() { return state == PlaybackState.Stopped; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getPlaylistMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
