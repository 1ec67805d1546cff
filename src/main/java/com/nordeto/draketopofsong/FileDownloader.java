/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that carries the request
 * intent's extras. onHandleIntent reads the request, and downloadToFile holds a wifi lock while
 * DownloadUtils.download reports into a ProgressListener. Cancellation arrives on the main thread
 * through onStartCommand or onDestroy, which set the volatile cancelled flags on the service and
 * on the current listener. currentUrl and timestamp describe the running download so a CANCEL can
 * be matched against it, and broadcastManager must be set in onCreate before any broadcast.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent reads it after the transfer to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
     * a timestamp of 0 means the request gave none.
     */
    private volatile String currentUrl;
    private volatile long timestamp;

    /**
     * Replaced for each download, so the cancel paths on the main thread reach the listener of the
     * transfer now running.
     */
    volatile ProgressListener listener;


    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Returns null for a missing URL or path or after an IOException (once ERROR is sent),
     * otherwise the target file, even when the transfer was cancelled.
     */
    private File downloadToFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if ((fromUrl == null) || (toPath == null)) {
            return null;
        }

        File toFile = new File(toPath);

        // A directory target gets a name guessed from the URL, e.g. "/sdcard/dl" with a URL ending
        // "/song.mp3" becomes "/sdcard/dl/song.mp3".
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null)
                throw new IllegalArgumentException(FileDownloader.this.getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned with no transfer and no DOWNLOADING
        // broadcast; the caller still reports it as DOWNLOADED.
        if (overwrite == false && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it; if acquire
                    // is unsupported the download goes on without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        // Continue
                        uoe.printStackTrace();
                    }
                }

                String toPathAfter = toFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                // Put after the copied extras so they override any same-named extras from the
                // request.
                broadcastIntent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromUrl);
                broadcastIntent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", toPathAfter);
                broadcastManager.sendBroadcast(broadcastIntent);

                listener = new ProgressListener(fromUrl, new Intent(originalIntent));

                // Other exceptions, such as the IllegalArgumentException above, are not caught
                // here and leave the method after the finally block.
                DownloadUtils.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, listener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUrl, e.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on every exit, including the IOException return, so the lock never outlives the
            // transfer.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }

        return toFile;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it asks for no download.
        if ("com.nordeto.draketopofsong.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        currentUrl = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
        // Defaults to 0 when absent, which makes any later CANCEL's timestamp check pass.
        timestamp = intent.getLongExtra("com.nordeto.draketopofsong.extra.TIMESTAMP", 0l);

        String toPath = intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH");

        String acceptHeader = intent.getStringExtra("com.nordeto.draketopofsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.nordeto.draketopofsong.extra.UNACCEPTABLE_MIME_TYPES");

        // Downloads replace existing files unless the request sets OVERWRITE to false.
        boolean overwrite = intent.getBooleanExtra("com.nordeto.draketopofsong.extra.OVERWRITE", true);

        if ((currentUrl == null) || (toPath == null)) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadToFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked first so a cancel during the transfer reports CANCELLED even though a file came
        // back.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
        } else if (toFile != null) {
            broadcastDownloaded(currentUrl, toFile, intent);
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, which is
     * what lets a CANCEL reach a download already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.nordeto.draketopofsong.FileDownloader.action.CANCEL")) {
                String fromUrl = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.nordeto.draketopofsong.extra.TIMESTAMP", 0l);
                // Accepts the cancel unless both stamps are set and the cancel is older, e.g.
                // running at 1000: a cancel stamped 900 is ignored, 1000 or 1200 is accepted.
                boolean timestampOk = (timestamp == 0l) || (this.timestamp == 0l) || (timestamp >= this.timestamp);
                // && binds tighter than ||, so a CANCEL without FROM_URI always matches; with one
                // it must be non-empty, equal currentUrl and pass the timestamp check.
                if ((fromUrl == null) || (fromUrl.length() > 0)
                        && fromUrl.equals(currentUrl)
                        && timestampOk) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }

        // CANCEL intents are still handed on to the superclass, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Created in onCreate, so it is null before then.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still running on the worker see the cancellation at its next progress
        // callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }


    /**
     * Like the other broadcast helpers, copies the request extras first and then writes its own
     * keys over them.
     */
    private void broadcastError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.draketopofsong.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromUrl);
        intent.putExtra("com.nordeto.draketopofsong.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.draketopofsong.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastDownloaded(String fromUrl, File toFile, Intent originalIntent) {
        String toPath = toFile.getAbsolutePath();

        Intent intent = new Intent();
        intent.setAction("com.nordeto.draketopofsong.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromUrl);
        intent.putExtra("com.nordeto.draketopofsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }


    private final class ProgressListener implements DownloadUtils.ProgressCallback {
        private String fromUrl;
        private long totalBytes;
        private Intent originalIntent;

        volatile boolean cancelled;

        ProgressListener(String fromUrl, Intent originalIntent) {
            super();
            this.fromUrl = fromUrl;
            this.originalIntent = originalIntent;
        }

        /**
         * Larger of 5% of the total and 2 MiB: 100,000,000 bytes gives 5,000,000; 10,000,000 gives
         * 2,097,152; a total of 0 before setTotalBytes also gives 2 MiB.
         */
        @Override
        public final int getUpdateThreshold() {
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            if (!cancelled) {
                broadcastProgress(fromUrl, transferredBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUrl, long transferredBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.draketopofsong.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.nordeto.draketopofsong.extra.FROM_URI", fromUrl);
        intent.putExtra("com.nordeto.draketopofsong.extra.PROGRESS_BYTES", transferredBytes);
        intent.putExtra("com.nordeto.draketopofsong.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
