/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread.
 * onHandleIntent reads the track, its asset folder and the sound type from the extras. It has save
 * copy the audio into shared storage and register it with the media store, then makes the returned
 * Uri the system default for that type. It sends one local broadcast every time: RINGTONE_SET on
 * success, or ERROR when saving or setting throws an IOException or a runtime exception. The
 * result broadcast carries no extras.
 */
package com.brameno.btskaraokealbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder and sets it as that
 * default sound (RingtoneManager types 1, 2, 4), answering with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.brameno.btskaraokealbum.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.brameno.btskaraokealbum.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.brameno.btskaraokealbum.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.brameno.btskaraokealbum.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.brameno.btskaraokealbum.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which also picks the Ringtones folder in
        // save.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_RINGTONE_SET;
        try {
            // Setting the default needs the write-settings permission. Without it the call throws
            // a SecurityException, a RuntimeException, and the reply becomes ERROR even though the
            // file was already copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent result = new Intent(action);
        // A broadcast that carries a category only matches filters that list it, so receivers must
        // add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset folder/url, or the item's URL for other kinds, into the type's shared
     * folder and gives the sound's media store entry (or, where the store takes none, the file).
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, including the fallback, lands in the
        // Ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // For a url of songs/track1.mp3 the name is track1.mp3. It becomes both the file name and
        // the display name.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension; for example, mp3 maps to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, the one that matches the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // As in the activity, an empty folder means the asset root.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            // From Android Q on, the store creates the entry first and the audio is written
            // through its Uri. RELATIVE_PATH puts the entry in the type's shared folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The store takes no file path here: it makes the file in the shared folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes the resolver's output stream. The input stream is closed by the
                // surrounding try.
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Before Q, the file is written straight into the public folder. mkdirs does nothing
            // when the folder already exists.
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            // FileOutputStream truncates a file that already has this name, so saving the same
            // track again replaces it.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // Before Q, the store finds the audio through the absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When the store returns no entry, the plain file Uri is used as the default instead.
            return uri != null ? uri : Uri.fromFile(file);
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Try-with-resources closes out even when a read or write throws.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // Reads up to 8192 bytes at a time until read returns -1 at end of stream, and writes
            // only the count actually read.
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
