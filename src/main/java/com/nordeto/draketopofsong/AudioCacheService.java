/*
 * Keeps a map of cached audio downloads for whichever cache file is current, starts downloads,
 * loads and saves cache files through helper services, and reports each outcome as a local
 * broadcast. download() marks an item QUEUED, starts FileDownloader, enters the foreground and
 * counts the job in activeDownloads and pendingDownloads. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver turn each result into a map update and a broadcast, and release the
 * count; when it reaches zero the changes are saved and the foreground notification is dropped.
 * loadFile and startSaver hand file names to AudioCacheLoader and AudioCacheSaver, track the file
 * in flight in loadingFileName and savingFileName, and clear it when the matching receiver sees
 * the result. Maps are exchanged with those services by name through the static caches table, and
 * lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.nordeto.draketopofsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached both by binding, where onBind returns a ServiceBinder wrapping this instance, and by
 * start intents, which onStartCommand dispatches by action. All fields are per instance except the
 * static caches table.
 */
public class AudioCacheService
        extends Service
        implements CacheStatusListener
{

    /**
     * Assigned only in onCreate. Every broadcast helper and every receiver registration goes
     * through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The map for currentFileName. It is replaced when the current file changes or a preloaded
     * file is merged in, and it is set to null in onDestroy, which is why most public accessors
     * check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * An empty currentFileName means no cache file is selected yet. savingFileName and
     * loadingFileName hold the file whose saver or loader run is in flight, which blocks a second
     * start for the same name; each is reset to "" when its result arrives. queuedFileName is
     * loaded after any saver result and is cleared by loadFile.
     */
    private String   currentFileName = "",
                     savingFileName,
                     loadingFileName,
                     queuedFileName = "";
    /**
     * lastChangeTime moves on every status change and on each load or merge, and lastSaveTime
     * moves only on a successful save. If a change happens at 1000 ms and the last save was at 900
     * ms, hasPendingChanges is true.
     */
    private long lastChangeTime, lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download() that have not yet ended. Each terminal event
     * decrements it and clamps it at zero; at zero the service saves its changes and calls
     * stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URIs that have been started and have not finished. The set is set to null whenever it
     * empties, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so every instance of the service shares it, keyed by cache file name. startSaver
     * stores a map here before sending only the file name to the saver, and setCurrentFile and the
     * loader receiver read maps back from it by name.
     */
    private static Map<String, AudioCacheMap> caches;

    // Additional event listener for status changes
    private CacheStatusListener.Callback listener,
            statusListener = new CacheStatusListener.Callback() {
                // Attached as statusListener to each map that becomes current, in setCurrentFile,
                // in the merge branch of the loader receiver and in onCreate.
                @Override
                public final void onStatusChanged(String uri, CacheItem.Status status) {
                    // Moving lastChangeTime here is what makes the next saveChanges actually start
                    // a save. The broadcast carries the status as its enum name, and the optional
                    // listener is called after the broadcast has been sent.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();

                    intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.draketopofsong.extra.STATUS", status.name());
                    intent.putExtra("com.nordeto.draketopofsong.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(intent);
                    if(listener != null) listener.onStatusChanged(uri, status);
                }};

    /**
     * Turns deletions reported by the map into broadcasts: DELETED when the file was removed, or
     * ERROR with a formatted message that includes the path when it was not.
     */
    private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted)    AudioCacheService.this.broadcastDeleted(uri, path);
            else            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Stores a "notfound_<name>" flag in this service's private preferences, and preload reads
     * that flag to skip the file from then on. A null or empty name is ignored. apply() writes the
     * value asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit(); if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null cache removes the entry instead of storing one, and a null or empty name does
     * nothing. The shared table is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>(); }
            if (AudioCacheService.caches != null) { if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache); }
                else { AudioCacheService.caches.remove(fileName); }
            }
        }
    }

    /**
     * Returns null for an empty or null name, and also before putCache has ever created the table.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        return (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) ?
                AudioCacheService.caches.get(fileName) : null;
    }

    /**
     * Handles the FileDownloader broadcasts. Most branches act only when the broadcast belongs to
     * the current cache file or when the current map already marks the URI as downloaded.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME that download() took from
            // currentFileName. If a download starts under "a" and the user switches to "b" before
            // DOWNLOADED arrives, isActiveFile is false.
            boolean isActiveFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // DOWNLOADING only records the state and broadcasts it. The activeDownloads count was
            // already raised by download() and is left alone here.
            if ("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isActiveFile || cacheMap.isDownloaded(fromURI))) {
                    String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromURI);
                    AudioCacheService.this.broadcastDownloading(fromURI, toPath);
                }
            }

            if ("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isActiveFile || cacheMap.isDownloaded(fromURI)) {
                        String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        // The PendingIntent travelled through the downloader from download(). If
                        // it has been cancelled in the meantime, the exception is swallowed and
                        // processing continues.
                        if (intent.getBooleanExtra("com.nordeto.draketopofsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.draketopofsong.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignore) {} }
                        }

                        // This value has to be read before the URI is removed from
                        // pendingDownloads below; read afterwards, isPendingDownload would always
                        // be false.
                        boolean isPending = isActiveFile || isPendingDownload(fromURI);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        AudioCacheService.this.broadcastDownloaded(fromURI, toPath);

                        // With one active download, the decrement reaches 0, so changes are saved
                        // and the notification from download() is removed. The clamp keeps stray
                        // or duplicate results from driving the count negative.
                        if (isPending) {
                            if ((activeDownloads -= 1) <= 0) {
                                activeDownloads = 0;
                                saveChanges();
                                stopForeground(true); }
                        }
                    }

                    // download belongs to another cache file: let the updater record it there
                    if (!isActiveFile) {
                        // The extras are copied as they are, and KEY and PATH are added for
                        // AudioCacheUpdater. It answers with broadcasts that
                        // AudioCacheUpdaterReceiver handles. The updater is started with
                        // startForegroundService.
                        String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH");

                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent savecacheIntent = new Intent("com.nordeto.draketopofsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            savecacheIntent.putExtras(intent.getExtras());
                            savecacheIntent.putExtra("com.nordeto.draketopofsong.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            savecacheIntent.putExtra("com.nordeto.draketopofsong.extra.KEY", fromURI);
                            savecacheIntent.putExtra("com.nordeto.draketopofsong.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, savecacheIntent);
                        }
                    }
                }
                // Returning here keeps a DOWNLOADED event from falling into any branch below it.
                return;
            }

            // Progress only updates the shared notification; the map and the broadcasts are left
            // unchanged.
            if ("com.nordeto.draketopofsong.FileDownloader.broadcast.PROGRESS".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isActiveFile || cacheMap.isDownloaded(fromURI))) {
                    long progress = intent.getLongExtra("com.nordeto.draketopofsong.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.nordeto.draketopofsong.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH");
                    String shortTitle = "";

                    if (toPath != null) {
                        shortTitle = toPath;
                        // The title is the last path segment, and a backslash is the fallback
                        // separator. For example, "/data/files/song.mp3" becomes "song.mp3", and a
                        // path with no separator is used whole.
                        int pos; if ((pos = shortTitle.lastIndexOf('/')) < 0) pos = shortTitle.lastIndexOf('\\');
                        if (pos >= 0) shortTitle = shortTitle.substring(pos + 1); }

                    // The builder is shared, so this content text stays on the notification until
                    // something else overwrites it. Using the same id replaces the foreground
                    // notification that download() posted.
                    Notification notification = getNotificationBuilder().setContentText(shortTitle).setProgress((int) fileSize, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Any matching cancellation sets the status to CANCELLED, but the count is released
            // only for the current file or a URI still in pendingDownloads.
            if ("com.nordeto.draketopofsong.FileDownloader.broadcast.CANCELLED".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isActiveFile || cacheMap.isDownloaded(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);

                    if (isActiveFile || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        if ((activeDownloads -= 1) <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true); }
                    }
                }
                return;
            }

            // A non-empty ERROR_MESSAGE is forwarded in an ERROR broadcast with no FILE extra;
            // otherwise the generic broadcastError is used. The count is then released under the
            // same rule as for a cancellation.
            if ("com.nordeto.draketopofsong.FileDownloader.broadcast.ERROR".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isActiveFile || cacheMap.isDownloaded(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.nordeto.draketopofsong.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.nordeto.draketopofsong.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else                                            AudioCacheService.this.broadcastError();
                    if (isActiveFile || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                        if ((activeDownloads -= 1) <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true); }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless a change has happened since the last successful save, and it always
     * saves under currentFileName.
     */
    private void saveChanges()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Skips a file whose save is already in flight, and also a null or empty name or a null map.
     * The map is put into caches before the intent, which carries only the name, is sent. Because
     * the saver is started with startForegroundService, on newer Android versions it must call
     * startForeground soon after starting.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            putCache(fileName, cache);
            saveIntent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Always saves cacheMap, whatever name is passed.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * If no map is registered under the name, an empty one becomes current at once and a load is
     * started; the loader's LOADED result calls back here with mergeCurrent set to true. A merge
     * happens only when the registered map is a different object from cacheMap. In that case the
     * current entries are merged into the registered map, which then becomes current.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent)
    {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) { cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            loadFile(fileName); }
        else { cache.cacheListener = mapListener;
            cache.statusListener = statusListener;
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap); }
            cacheMap = cache; }
        currentFileName = fileName;
    }

    /**
     * A repeated request for the file already loading is ignored, as is a null or empty name. The
     * loader is started with plain startService.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
    
            loadIntent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedFileName))    queuedFileName = "";
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE marks loads that preload started; all other loads
     * concern the current file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.nordeto.draketopofsong.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded cache into the current one and delete its file
                        boolean merged = false; if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) { if (cache != null)
                                {
                                    cache.cacheListener = mapListener;
                                    cache.statusListener = statusListener;

                                    if (cache != cacheMap && cacheMap != null) { cache.merge(cacheMap); }

                                    cacheMap = cache;
                                    AudioCacheService.putCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the deletion is ignored.
                                File fullpath = AudioCacheService.this.getFileStreamPath(filename);
                                String path = fullpath.getAbsolutePath();
                                if (fullpath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {}
                                    }).execute(path); }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename); }

                                merged = true; }
                        }

                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename); }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // Adopts the map now registered under the name, with merging, then
                        // broadcasts LOADED and frees loadingFileName so later loads can start.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }

            // Results for a name other than the one currently loading are ignored.
            if ("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                // For a preloaded file, the not-found flag stops later preload calls from retrying
                // it, and no error is broadcast. Any other not-found result reports an error only
                // if it matches the file loading.
                if (intent.getBooleanExtra("com.nordeto.draketopofsong.extra.MERGE_AND_DELETE", false)) { AudioCacheService.markNotFound(AudioCacheService.this, filename); }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.ERROR".equals(action)) { String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                // Errors from preload loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.nordeto.draketopofsong.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFileName))
                {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes free savingFileName and then start any queued load. Only SAVED moves
     * lastSaveTime, so after a cancellation or error hasPendingChanges stays true and the next
     * saveChanges tries again.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = ""; }
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = ""; }
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.ERROR".equals(action)) { String filename = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = ""; }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED handoff made for downloads that belonged to another
     * cache file. KEY holds the URI.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.PATH");

                    if (intent.getBooleanExtra("com.nordeto.draketopofsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.draketopofsong.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignore) {} }
                    }

                    // A true result from isPendingDownload means the set is non-null, so the set
                    // can be used here without a null check. DOWNLOADED is broadcast in both
                    // branches, but the count is released only for a pending URI.
                    if (isPendingDownload(fromURI)) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        AudioCacheService.this.broadcastDownloaded(fromURI, toPath);
                        if ((activeDownloads -= 1) <= 0) {
                            activeDownloads = 0;
                            saveChanges();
                            stopForeground(true); }
                    } else { AudioCacheService.this.broadcastDownloaded(fromURI, toPath); }
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.KEY");
                // Cancellations and errors for URIs that are not pending are ignored entirely.
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                    if ((activeDownloads -= 1) <= 0) {
                        activeDownloads = 0;
                        saveChanges();
                        stopForeground(true); }
                }
                return;
            }

            if ("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) { String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null; }
                    if ((activeDownloads -= 1) <= 0) {
                        activeDownloads = 0;
                        saveChanges();
                        stopForeground(true); }
                }
            }
        }
    }

    /**
     * Field initializers, including mapListener, run before this body, so the listener passed in
     * is not null. The map exists before onCreate so the accessors work early, but statusListener
     * is attached only in onCreate.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(mapListener);
        currentFileName = "";
        queuedFileName = "";
    }

    final void broadcastDownloading(String fromURI, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromURI);
        intent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromURI);
        intent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string and there is no ERROR_MESSAGE, which tells this broadcast
     * apart from broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordeto.draketopofsong.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The value goes under the FILENAME key even though callers pass cache file names.
     */
    final void broadcastCancelled(String fromURI)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromURI);
        intent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Equal times count as saved, so a change and a save in the same millisecond leave nothing
     * pending.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. "audio_cache" matches the channel that onCreate registers on Android
     * O and later, and setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                                                    .setContentTitle(getString(R.string.status_downloading))
                                                                    .setCategory(Notification.CATEGORY_SERVICE)
                                                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                                                    .setTicker("")
                                                                    .setOnlyAlertOnce(true)
                                                                    .setOngoing(true)
                                                                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * An ArraySet is used, so adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final void setItemDownloaded(String uri, boolean downloaded)
    {
        if (cacheMap != null)   cacheMap.setDownloaded(uri, downloaded); }

    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cacheMap != null)   cacheMap.setStatus(uri, status);
    }

    public final void setItemProgress(String uri, int progressBytes)
    {
        if (cacheMap != null)   cacheMap.setProgress(uri, progressBytes);
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is held, for example after onDestroy.
     */
    public final CacheItem getItem(String uri)
    {
        if (cacheMap != null)   return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri)
    {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final boolean isInCache(String uri)
    {
        return cacheMap != null && cacheMap.isInCache(uri);
    }

    /**
     * Returns "" when no map is held.
     */
    public final String getCachePath(String uri)
    {
        return (cacheMap != null) ? cacheMap.getCachePath(uri) : "";
    }

    /**
     * fileName must be non-null, because its length is read without a check. When a file is
     * already current, its map is stored and saved and the new file is switched to without
     * merging. When no file is current yet, the new file is adopted with merging, so entries
     * recorded before any file was chosen carry over. When cacheMap is null, the new file is
     * adopted without merging.
     */
    public final void switchFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0)
                {
                    putCache(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Starts a load that the loader receiver will merge into the current map and then delete from
     * disk. Files flagged by markNotFound and the current file are skipped.
     */
    public final void preload(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean notFound = false;

            if (fileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null)
                {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.nordeto.draketopofsong.extra.FILENAME", fileName);
                loadIntent.putExtra("com.nordeto.draketopofsong.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Returns false for a null or empty URI, a URI not in the cache, or when
     * NetworkUtils.isAvailable() is false. Otherwise it returns true even when the path is empty.
     * An existing file is deleted asynchronously and the result is reported from the callback; a
     * missing file is reset to READY at once.
     */
    public final boolean deleteItem(final String fromURI)
    {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 && NetworkUtils.isAvailable()) { if (cacheMap.isInCache(fromURI)) { final String path = cacheMap.getCachePath(fromURI);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(fromURI, path);
                                }
                                else {
                                    AudioCacheService.this.broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else { cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.Status.READY); }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A plain request: it bypasses no cache entry, starts no autoplay and carries no
     * PendingIntent.
     */
    public final boolean downloadItem(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request is tagged with currentFileName
     * so the downloader's reply matches isActiveFile.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            final CacheItem.Status status = cacheMap.getStatus(uri); if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.nordeto.draketopofsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.nordeto.draketopofsong.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.nordeto.draketopofsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true at once for a URI already pending. Without update, an item whose cached file
     * exists is reset to READY and reported as ALREADY_IN_CACHE without using the network.
     * Otherwise a download starts only when the network is available. The method returns false for
     * a null map, a null or empty URI, or no network.
     */
    public final boolean download(final String fromURI, final boolean update, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fromURI)) return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            if (!update && cacheMap.isInCache(fromURI)) {
                String path = cacheMap.getCachePath(fromURI);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    Intent intent = new Intent();

                    intent.setAction("com.nordeto.draketopofsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromURI);
                    intent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The count is raised before the service enters the foreground, so each later
                // decrement matches a start made here.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                // The directory is created first so the path built from it can be written.
                // OVERWRITE is always sent as false below, so update only bypasses the cached-file
                // check.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.makeCachePath(fromURI);
                cacheMap.setCachePath(fromURI, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromURI);
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", cacheMap.getCachePath(fromURI));
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.nordeto.draketopofsong.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // Rejecting text/html keeps a server's error page from being stored as audio.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.nordeto.draketopofsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Adding the URI to pendingDownloads is what makes a repeated call return early
                // and what lets the result receivers release the count.
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel uses low importance, is hidden on the lock screen, and shows no badge, light
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced with a map of this service's own, so the listener
        // assignment below does not touch the shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) { cacheMap = new AudioCacheMap(mapListener); }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) { localBroadcastManager.registerReceiver(downloaderReceiver, filter); }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names lets the first save or load on this instance
                // start.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.draketopofsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) { localBroadcastManager.registerReceiver(updaterReceiver, filter); }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Assumes a non-null intent and action. START_NOT_STICKY means the system does not restart
        // the service with a null intent after killing it.
        String action = intent.getAction();

        // START and SET_ITEM only start the service and do nothing more.
        if (action.equals("com.nordeto.draketopofsong.AudioCache.action.START"))
        {}
        else if (action.equals("com.nordeto.draketopofsong.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
            // An empty name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only while hasPendingChanges is true.
            if (!intent.getBooleanExtra("com.nordeto.draketopofsong.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) { saveCache(fileName); }
        }
        else if (action.equals("com.nordeto.draketopofsong.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.nordeto.draketopofsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        }
        else if (action.equals("com.nordeto.draketopofsong.AudioCache.action.SET_ITEM"))
        {}
        else if (action.equals("com.nordeto.draketopofsong.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
            // The OVERWRITE extra becomes download's update flag, which only bypasses the check
            // for an already cached file.
            boolean update = intent.getBooleanExtra("com.nordeto.draketopofsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.draketopofsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.draketopofsong.extra.AUTOPLAY_INTENT");

            download(fromURI, update, autoplay, autoplayIntent);
        }
        else if (action.equals("com.nordeto.draketopofsong.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");

            deleteItem(fromURI);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // All receivers are unregistered before saving. Any result from the saver started by
        // saveChanges below therefore reaches no receiver of this instance.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveChanges();

        // The map's listeners are detached so it stops calling back into this destroyed service,
        // even though caches may still hold the map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
}
