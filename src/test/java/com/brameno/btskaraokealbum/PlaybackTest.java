/*
 * Drives the album screen through its buttons, menu items, rows and seek bar, and checks the
 * result both in the AudioService state and in the views. Every helper acts on the UI or on the
 * main looper clock and then calls services.run(), so the work handed to the bound services is
 * done before any assertion. Playback runs on Robolectric's shadow player. Each source gets the
 * same ten-second MediaInfo, so moving the looper clock on by LENGTH ends a track and triggers
 * whatever the repeat and shuffle modes pick next.
 */
package com.brameno.btskaraokealbum;

import static com.brameno.btskaraokealbum.AudioService.PlaybackState.Paused;
import static com.brameno.btskaraokealbum.AudioService.PlaybackState.Playing;
import static com.brameno.btskaraokealbum.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback, repeat and shuffle from the album screen, with the services run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track length in milliseconds; the total-time label shows 10000 ms as "0:10".
     */
    private static final int LENGTH = 10000;
    /**
     * Duration LENGTH with no preparation delay, in one shared instance, so an error scheduled on
     * it hits whichever track is played.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
    private AndroidServices services;
    private ActivityController<Audio434391> controller;
    private Audio434391 screen;

    @Before
    public void openScreen() {
        // The provider is asked for every data source, so all tracks look alike to the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        services = new AndroidServices().bindAlbumServices();
        start();
    }

    /**
     * Also used to reopen the screen after a destroy, against the same services, which is how the
     * restart test checks what survives.
     */
    private void start() {
        controller = Robolectric.buildActivity(Audio434391.class).setup();
        screen = controller.get();
        services.run();
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates its row views only after measure and layout; without these two
        // calls getChildAt would find no child.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).performClick();
        services.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        services.run();
    }

    private void listen(int ms) {
        // Moves the main looper clock forward, running the shadow player's events that fall within
        // that span, such as a completion or a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return services.get(AudioService.class);
    }

    /**
     * Checks the service state and the shown title, and that only one of pause and play is
     * visible: pause while playing, play while paused.
     */
    private void assertPlaying(String title, boolean playing) {
        assertEquals(playing ? Playing : Paused, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsPausesStopsMovesAndSeeks() {
        tapRow(1);
        assertPlaying("Track 2", true);
        assertEquals("0:10", text(R.id.time_total));
        click(R.id.pause);
        assertPlaying("Track 2", false);
        click(R.id.play);
        assertPlaying("Track 2", true);
        click(R.id.next);
        assertPlaying("Track 3", true);
        click(R.id.prev);
        assertPlaying("Track 2", true);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would (fromUser true), seeking to 4000 ms,
        // which the current-time label shows as "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        services.run();
        assertEquals(4000, service().getPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(R.id.time_current));

        // Stop clears the title and resets the clock to "0:00", leaving the play button visible.
        menu(R.id.stop);
        assertEquals(Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode() {
        tapRow(2);
        // Row 2 is the last of the three tracks; with repeat off, its completion stops playback
        // and clears the title.
        listen(LENGTH);
        assertEquals(Stopped, service().getState());
        assertEquals("", text(R.id.track_title));

        // Each tap on the repeat indicator moves to the next mode and announces it in a toast:
        // off, then the current track, then all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        listen(LENGTH);
        assertPlaying("Track 3", true);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // No new tap: the repeated Track 3 ends again and, with all tracks repeating, play wraps
        // round to Track 1.
        listen(LENGTH);
        assertPlaying("Track 1", true);
    }

    @Test
    public void shuffleAndRepeatSurviveARestartAndReachTheService() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps from the initial mode reach ALL_TRACKS, as the assertions below confirm.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        ColorFilter shuffleOn = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        ColorFilter repeatAll = ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Tears the activity down fully and builds a new one; the indicator tints and the service
        // modes must come back unchanged.
        controller.pause().stop().destroy();
        start();
        assertEquals(shuffleOn, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeatAll, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylistMode());
        assertNotEquals(shuffleOn, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void completionFollowsTheShuffledOrder() {
        // Repeating all tracks keeps a completion from stopping play, so a next track always
        // starts.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // Sequential play always goes on to Track 2; each new shuffle has Track 2 or Track 3 next.
        Set<String> next = new HashSet<>();
        // Each round turns shuffle on for a fresh order, plays Track 1 to its end, records what
        // follows and turns shuffle off again. The limit of 30 rounds keeps a run finite if the
        // second title never shows.
        for (int i = 0; i < 30 && next.size() < 2; ++i) {
            click(R.id.indicator_shuffle);
            tapRow(0);
            listen(LENGTH);
            next.add(service().getCurrentTitle());
            click(R.id.indicator_shuffle);
        }
        assertEquals(2, next.size());
    }

    @Test
    public void aPlayerErrorStopsAndShowsAsTheTitle() {
        // An error 1000 ms into playback; listen(1000) below reaches exactly that offset.
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        tapRow(1);
        listen(1000);
        assertEquals(Stopped, service().getState());
        assertEquals("Unable to play Track 2", text(R.id.track_title));
    }

    @Test
    public void pausedStateIsSavedAndItsTrackOutlivesARefresh() {
        tapRow(1);
        click(R.id.pause);
        controller.pause();
        // Pausing the activity stores the player state under "playerState" in its private
        // preferences (mode 0).
        assertEquals("Paused", screen.getPreferences(0).getString("playerState", null));
        controller.resume();
        // A refresh reloads the playlist, yet play resumes Track 2 at index 1, since indexes count
        // from 0.
        menu(R.id.refresh);
        click(R.id.play);
        assertPlaying("Track 2", true);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aRefreshWhilePlayingKeepsThePlaceInTheAlbum() {
        tapRow(1);
        // The refresh comes mid-track; when Track 2 ends, play still moves on to Track 3.
        menu(R.id.refresh);
        listen(LENGTH);
        assertPlaying("Track 3", true);
    }
}
