/*
 * Holds one audio cache as CacheItem values keyed by URI. Getters go through getItem, which falls
 * back to CacheItem.empty() without storing anything. Setters go through item, which first stores
 * an empty item for an unknown URI. setStatus also notifies statusListener when one is set.
 * makeCachePath builds file paths inside getDirectory for downloaded audio.
 */
package com.nordeto.draketopofsong;

import android.app.ActivityThread;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, keyed by URI. A URI the map does not hold reads as an empty item.
 * The saver and the updater read it on their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {

    /**
     * A shared map built with no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface CacheListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public CacheStatusListener.Callback statusListener;
    public CacheListener cacheListener;

    /**
     * Readers and writers may be on different threads; ConcurrentHashMap lets iteration in merge
     * run while other calls write.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /** Takes over every item of the other map except those this map holds as downloaded. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Example: this map holds A as downloaded and B as not downloaded, and other holds A,
            // B and C; afterwards A keeps this map's item while B and C are the other map's
            // CacheItem objects themselves, not copies.
            if (!isDownloaded(entry.getKey())) items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Unlike getItem, this stores the new empty item, so later field writes go to the item that
     * stays in the map.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Nothing is stored, so reading an unknown URI leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // The listener is called after the new status is stored, so it reads the updated value.
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    /** A downloaded item with a path. */
    public boolean isInCache(String uri) {
        CacheItem item = getItem(uri);
        // Both conditions must hold: downloaded is true and the stored path is not empty.
        return item.downloaded && item.path.length() > 0;
    }

    public String getCachePath(String uri) {
        return getItem(uri).path;
    }

    public void setCachePath(String uri, String path) {
        item(uri).path = path;
    }

    public void setProgress(String uri, int progressBytes) {
        item(uri).progressBytes = progressBytes;
    }

    /** The folder "audio" in the app's cache folder. */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    /** A file in getDirectory() named by the URI's hash and the file name the URI gives. */
    public String makeCachePath(String uri) {
        // The hex hash of the whole URI comes before the file name that URLUtil.guessFileName
        // derives, so two URIs with the same last path part still get different names unless their
        // hashes also match.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }
}
