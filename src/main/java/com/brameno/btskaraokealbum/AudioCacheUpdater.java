package com.brameno.btskaraokealbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current file, and saves it; SAVED or ERROR hands back the extras.
 */
public class AudioCacheUpdater extends IntentService {
    /** Apart from AudioCacheService's download notification, which it must not replace. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.brameno.btskaraokealbum.extra.AUDIO_CACHE_FILENAME");
        String event = "SAVED";
        try {
            // The map still registered for that file is updated, so a later save of it keeps the item.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = AudioCacheLoader.read(this, filename);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.DOWNLOADED;
            item.available = true;
            item.filePath = intent.getStringExtra("com.brameno.btskaraokealbum.extra.PATH");
            map.items.put(intent.getStringExtra("com.brameno.btskaraokealbum.extra.KEY"), item);
            AudioCacheSaver.write(this, filename, map);
        } catch (Exception e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.brameno.btskaraokealbum.AudioCacheUpdater.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
