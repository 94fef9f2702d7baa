package com.brameno.btskaraokealbum;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service: plays the current track of its playlist with a MediaPlayer, moves
 * through the playlist by its repeat and shuffle modes, and tells the screen by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.brameno.btskaraokealbum.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brameno.btskaraokealbum.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brameno.btskaraokealbum.audio.action.STOP";
    private static final String ACTION_PREV = "com.brameno.btskaraokealbum.audio.action.PREV";
    private static final String ACTION_NEXT = "com.brameno.btskaraokealbum.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.brameno.btskaraokealbum.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brameno.btskaraokealbum.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brameno.btskaraokealbum.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brameno.btskaraokealbum.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brameno.btskaraokealbum.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.brameno.btskaraokealbum.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brameno.btskaraokealbum.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.brameno.btskaraokealbum.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.brameno.btskaraokealbum.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brameno.btskaraokealbum.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.brameno.btskaraokealbum.extra.ERROR_MESSAGE";

    /** The running service, set and cleared on the main thread. */
    private static AudioService instance;

    /** Index at which an auto-started playlist begins. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /** The player, null while stopped. */
    private MediaPlayer player;
    /** The track last loaded into the player; the playlist's index may since point elsewhere. */
    private AudioItem currentItem;

    /** A playlist manager loaded a playlist; the running service may take it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A playlist manager expanded a playlist; the running service may take it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Called from the managers' worker threads, so the service looks at the playlist on the main
     * thread. It takes a playlist with the same id when it is not playing, pointed at its current
     * track found by URL.
     */
    private static void offer(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || service.isPlaying()
                        || service.playlist == null || !service.playlist.isSameAs(newPlaylist)) {
                    return;
                }
                if (service.currentItem != null) {
                    newPlaylist.setCurrentIndex(newPlaylist.indexOf(service.currentItem.url));
                }
                service.setPlaylist(newPlaylist);
            }
        });
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays track index, or startIndex when index is none; the paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (state == PlaybackState.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(index);
    }

    /** Loads track index into a new player and prepares it; it starts once prepared. */
    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops, then tells the screen that the current track could not be played. */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, getCurrentTitle());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its modes; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return playlist; }

    /** Takes the playlist, which then follows the player's state; auto-start plays startIndex. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoStart) {
                startTrack(startIndex);
            }
        }
    }

    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public AudioItem getCurrentItem() { return currentItem; }
    public String getCurrentTitle() { return currentItem != null ? currentItem.title : ""; }
    public boolean hasTrack() { return currentItem != null; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }
    public PlaybackState getState() { return state; }

    /** Nothing is loaded in the player: stopped, or finished at the end of the playlist. */
    public boolean needsReload() { return player == null; }

    /** The track's length in ms, or -1 before it is prepared. */
    public int getDuration() { return isLoaded() ? player.getDuration() : -1; }

    /** The play position in ms, or -1 when unknown. */
    public int getPosition() { return isLoaded() ? player.getCurrentPosition() : -1; }

    /** Moves the prepared player to position (ms) and tells the screen. */
    public void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The player is prepared: playing or paused. */
    private boolean isLoaded() { return state == PlaybackState.Playing || state == PlaybackState.Paused; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getPlaylistMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
}
