/*
 * Marks one key of an audio cache as downloaded and persists the whole cache, on IntentService's
 * worker thread and in the foreground. It prefers the map AudioCacheService is holding, so the
 * live copy sees the change, and otherwise reads the file. Either way AudioCacheSaver.write
 * rewrites the file, and a local broadcast ending in SAVED or ERROR echoes every extra of the
 * request.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME: in
 * the map AudioCacheService holds for it, else in the file, and writes the file. Answers SAVED or
 * ERROR with the request's extras. Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.draketopofsong.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // Reading a missing or unreadable file throws IOException, and the update ends as
            // ERROR.
            if (cache == null) cache = AudioCacheLoader.read(this, fileName);
            cache.setDownloaded(key, true);
            cache.setCachePath(key, intent.getStringExtra("com.nordeto.draketopofsong.extra.PATH"));
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing all the extras lets a receiver tell which KEY and PATH the result is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
