/*
 * Exercises the share action, the set-as-sound entries of a row's context menu, and
 * SetRingtoneService itself. The UI tests open the album screen, set the device state with grant,
 * pick a context-menu label and then read what was started: a share intent, the permission dialog
 * and settings screen, or the ringtone service. A local-broadcast receiver collects each
 * RINGTONE_SET or ERROR answer from the service in answers, so a test can check which ones arrived
 * and in what order. The last test skips the screen and delivers service intents directly, one of
 * them fed by a local HTTP server.
 */
package com.brameno.btskaraokealbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest {
    /**
     * Prefix of the service's actions and extras.
     */
    private static final String SERVICE = "com.brameno.btskaraokealbum.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    /**
     * Not bound here: open binds the album services, while the direct-delivery test runs the
     * ringtone service alone.
     */
    private final AndroidServices services = new AndroidServices();
    private Audio434391 activity;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // Lets a real player accept the packaged tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void open() {
        services.bindAlbumServices();
        activity = Robolectric.buildActivity(Audio434391.class).setup().get();
        services.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays out the list so that its rows exist as child views for the context-menu helpers.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
    }

    /** Long-presses a row: the index of the context-menu entry with this label, or -1. */
    private int find(int row, String label) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Robolectric shows the row's context menu as an AlertDialog whose list adapter holds the
        // entry labels.
        activity.openContextMenu(list.getChildAt(row));
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private void pick(int row, String label) {
        int i = find(row, label);
        // The label is the failure message, naming the entry that was not found.
        assertTrue(label, i >= 0);
        // Clicks the entry by its position in the latest dialog, then lets the services finish
        // whatever it started.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
        services.run();
    }

    private String sent() {
        // Each call consumes the next started activity, so consecutive shares are read in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A device with mounted shared storage, and the two grants as given. */
    private void grant(boolean settings, boolean storage) {
        // Each call sets storage back to mounted, whatever an earlier step left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings.System.canWrite asks the app-ops service.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            // Only WRITE_EXTERNAL_STORAGE is granted or denied here.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Test
    public void sharesWhatPlaysElseTheAppNameAndTheLongPressedRow() {
        open();
        // Nothing is playing yet, so the shared text names the app.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to BTS Karaoke Album", sent());

        RecyclerView list = activity.findViewById(R.id.recycler);
        // A tap starts Track 2, and the share menu item now names it.
        list.getChildAt(1).performClick();
        services.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 2", sent());

        // The context menu shares the long-pressed row, Track 3, even while Track 2 plays.
        pick(2, "Share");
        assertEquals("Listening to Track 3", sent());
    }

    @Test
    public void setsTrack1AsTheAlarmSound() throws Exception {
        open();
        grant(true, true);

        // With both grants, the pick starts the service, and the services.run() call in pick
        // finishes the copy before the checks.
        pick(0, "Set as alarm sound");

        assertEquals(List.of(SERVICE + "RINGTONE_SET"), answers);
        // The default alarm URI must lead to a media-store row flagged IS_ALARM, whose DATA column
        // gives the path of the copied file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        File copy;
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
        // The shared Alarms folder (Robolectric's store names each file uniquely).
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), copy.getParentFile());
        try (InputStream asset = app.getAssets().open("Audio434391/playlist_859943_731979_434391/track_1.ogg")) {
            // The copy must match the packaged track byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void asksForEachPermissionAndNeedsMountedStorage() {
        open();
        // Without write-settings: the explanation, and OK opens the system settings screen.
        grant(false, true);
        pick(0, "Set as alarm sound");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the explanation dialog opens the system screen for this package's write-settings
        // grant.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.brameno.btskaraokealbum", settings.getDataString());
        // Coming back with the grant resumes the same request.
        grant(true, true);
        // Coming back from that screen with the grant given starts the ringtone service for the
        // same request; type 4 is RingtoneManager.TYPE_ALARM.
        shadowOf(activity).receiveResult(settings, 0, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));

        // Storage permission asked for and denied: nothing is set.
        grant(true, false);
        pick(1, "Set as notification sound");
        // The request code comes from the permission request the pick just made; -1 is
        // PackageManager.PERMISSION_DENIED.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        // The service started earlier was already taken from the queue by the earlier check, so
        // null here means the denied request started none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Unmounted storage: the toast, no service.
        grant(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, "Set as alarm sound");
        // answers stays empty: no RINGTONE_SET or ERROR has been broadcast during this test.
        assertEquals("Unable to set the alarm sound: no external storage is available", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        // No ringtone entry on a device without a phone radio.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // find returns -1 when the label is absent from the menu.
        assertEquals(-1, find(0, "Set as ringtone"));
    }

    /**
     * Sends the service one item the way the screen would, always as the ringtone type, and runs
     * it to completion.
     */
    private void start(String url, AudioItem.Kind kind) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.kind = kind;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio434391/playlist_859943_731979_434391");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        services.deliver(intent);
        services.run();
    }

    @Test
    public void copiesAStreamFromItsUrlAndAnswersErrorWhenItCannot() throws Exception {
        byte[] tone = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            start("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg", AudioItem.Kind.STREAM);
        } finally {
            // Stopped as soon as start returns, because services.run() has finished the download
            // by then.
            server.stop(0);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone now opens to the four bytes the server sent.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(tone, in.readAllBytes());
        }

        // A missing asset: ERROR, and the ringtone stays as it was.
        start("missing.ogg", AudioItem.Kind.ASSET);
        // The first answer comes from the stream and the second from the missing asset.
        assertEquals(List.of(SERVICE + "RINGTONE_SET", SERVICE + "ERROR"), answers);
        // The failed copy leaves the default ringtone URI as it was.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
