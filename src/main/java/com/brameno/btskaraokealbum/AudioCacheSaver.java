package com.brameno.btskaraokealbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that cache file, in the
 * JSON form AudioCacheLoader reads; SAVED or ERROR hands back the extras.
 */
public class AudioCacheSaver extends IntentService {
    /** Apart from AudioCacheService's download notification, which it must not replace. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                event = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent result = new Intent("com.brameno.btskaraokealbum.AudioCacheSaver.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The quiet notification that a cache service shows while it is in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("available", item.available)
                    .put("path", item.filePath)
                    .put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
