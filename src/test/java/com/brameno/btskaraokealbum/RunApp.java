/*
 * Starts the app from its launch intent rather than from a named class, so the manifest's launcher
 * entry is exercised as well as the first screen. The drawing and the printed lines come after
 * services.run(), so they show the screen as the services leave it.
 */
package com.brameno.btskaraokealbum;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: opens the launcher activity that the manifest names, as
 * Android would, lets its services run, draws the screen to target/screen.png and prints what it
 * shows. Run it with `mvn -B -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AndroidServices services = new AndroidServices().bindAlbumServices();
        // The launcher is named only by the intent's component, so its class is loaded by name and
        // checked to be an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent makes it the activity's getIntent(), as on a real launch.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        services.run();

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has laid out; NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println(activity.getTitle());
        System.out.println(text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out exist as child views, so only the visible rows
        // are printed.
        for (int i = 0; i < rows.getChildCount(); ++i) {
            System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText());
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
