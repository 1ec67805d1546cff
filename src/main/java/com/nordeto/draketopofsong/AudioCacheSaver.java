/*
 * Persists one audio cache map to the app's private file of the same name, on IntentService's
 * worker thread and in the foreground. onHandleIntent looks up the live map by file name, hands it
 * to write and reports through a local broadcast whose action ends in SAVED or ERROR and carries
 * the file name back. AudioCacheUpdater also uses write, so its byte layout is the one
 * AudioCacheLoader.read has to accept.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the map AudioCacheService.getCache holds for FILENAME to that file in the app's private
 * files and answers SAVED or ERROR with FILENAME. Started with startForegroundService, it runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes what AudioCacheLoader.read reads. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // Snapshots the entries first, so the count written below matches the entries that follow
        // it.
        List<Map.Entry<String, CacheItem>> items = new ArrayList<>(cache.items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: an int count, then for each entry its key, downloaded flag, path and status
            // name; progressBytes is not written. writeUTF throws UTFDataFormatException for a
            // string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> item : items) {
                out.writeUTF(item.getKey());
                out.writeBoolean(item.getValue().downloaded);
                out.writeUTF(item.getValue().path);
                out.writeUTF(item.getValue().status.name());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService has to call startForeground soon after it
        // starts, so this is done once for the service's life rather than once per intent.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // A missing map gives ERROR without touching the file.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.nordeto.draketopofsong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.draketopofsong.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
