/*
 * Runs on IntentService's worker thread, one request at a time. It reads the private cache file
 * named by the request, passes the resulting map to AudioCacheService.putCache and then broadcasts
 * the outcome locally. The broadcast carries the request's extras so the receiver can tell which
 * file it was about.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files, publishes its map through
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The file holds the item count, then per item its URI, downloaded flag, path and status. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map is built without a CacheListener and with no statusListener set, so the
        // setStatus calls below notify no one.
        AudioCacheMap cache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less yields an empty map; each item's fields must be read in the
            // same order they were written.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                cache.setDownloaded(uri, in.readBoolean());
                cache.setCachePath(uri, in.readUTF());
                // A name that matches no Status makes valueOf throw IllegalArgumentException,
                // which neither catch below handles.
                cache.setStatus(uri, CacheItem.Status.valueOf(in.readUTF()));
            }
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCache runs only if the whole file was read.
            AudioCacheService.putCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Example: a missing file yields the action ending in ".broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.nordeto.draketopofsong.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras onto the reply so the receiver gets back FILENAME and
        // MERGE_AND_DELETE.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
