/*
 * Opens the album screen with its player and cache services bound through AndroidServices, then
 * checks what it first shows: three tracks, the second row titled Track 2, no current track and a
 * total time of 0:00.
 */
package com.brameno.btskaraokealbum;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {
    @Test
    public void opensWithTheAlbumTracks() {
        // The binds are registered before the activity is built, so the screen's bind calls find
        // the running services.
        AndroidServices services = new AndroidServices().bindAlbumServices();
        ActivityController<Audio434391> controller = Robolectric.buildActivity(Audio434391.class).setup();
        services.run();
        Audio434391 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView creates no child rows until it is measured and laid out, and
        // getChildAt(1) needs them.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
