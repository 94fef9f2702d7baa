package com.brameno.btskaraokealbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads a cache file (JSON, in the app's files) into a map and registers it with
 * AudioCacheService under the file's name; LOADED, FILE_NOT_FOUND or ERROR hands back the extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheMap has no Context, so the loader hands it the app's external cache folder.
        File dir = getExternalCacheDir();
        if (dir != null) AudioCacheMap.cacheDir = dir.getPath();
        String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.FILENAME");
        String event = "LOADED";
        if (!getFileStreamPath(filename).exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
            } catch (Exception e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.brameno.btskaraokealbum.AudioCacheLoader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The file is one JSON object: each URL key maps to its item's status, available, path and
     * progress. A file that does not exist gives an empty map.
     */
    static AudioCacheMap read(Context context, String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        if (!context.getFileStreamPath(filename).exists()) return map;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.available = entry.getBoolean("available");
            item.filePath = entry.getString("path");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
