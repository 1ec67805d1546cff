/*
 * Binds to AudioCacheService on construction and listens for local broadcasts of finished, failed
 * and cancelled downloads. resolve records the uri and listener; if the service is already bound
 * it starts at once, otherwise onServiceConnected starts it after switching the service to
 * CACHE_FILE_NAME. A track whose cached file exists is answered synchronously; otherwise a
 * download is requested and onReceive answers when a broadcast for that uri arrives. close must be
 * called to unregister the receiver and unbind.
 */
package com.nordeto.draketopofsong;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Brings a track into the audio cache through AudioCacheService and answers with its local file.
 * The app's cache file is made current, so what was downloaded outlives the process. One request
 * is pending at a time; a new one replaces it.
 */
final class TrackResolver extends BroadcastReceiver implements ServiceConnection {

    /** Answers a request on the main thread. */
    interface Listener {
        void onResolved(TrackData trackData);

        /**
         * @param code -1 when the download failed, -3 when it was cancelled, -2 when it could not
         *             start.
         */
        void onError(String message, int code);
    }

    /**
     * Tests also pass this name to AudioCacheService.putCache to clear the service's copy of this
     * file between runs.
     */
    static final String CACHE_FILE_NAME = "audio_cache";

    private final Context context;
    /**
     * Null until onServiceConnected, and again after a disconnect or close; start dereferences it,
     * so it is only called once this is set.
     */
    private AudioCacheService cache;
    private String pendingUri;
    private Listener pendingListener;

    TrackResolver(Context context) {
        this.context = context;
        // Binding is asynchronous, so a resolve made right after construction only records its
        // request and onServiceConnected starts it.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        // These actions must match those the cache service and downloader broadcast; onReceive
        // tells them apart only by their endings.
        IntentFilter filter = new IntentFilter("com.nordeto.draketopofsong.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.ERROR");
        filter.addAction("com.nordeto.draketopofsong.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void resolve(AudioItem item, Listener listener) {
        pendingUri = item.path;
        pendingListener = listener;
        // Without a service the request waits in pendingUri, and onServiceConnected picks it up.
        if (cache != null) {
            start();
        }
    }

    /** The cached copy of a track, or null when there is none. */
    String getCachedPath(String uri) {
        if (cache == null || !cache.isDownloaded(uri)) {
            return null;
        }
        String path = cache.getCachePath(uri);
        // The map can still mark a uri as downloaded after its file is gone; only a file that
        // exists on disk counts as cached.
        return new File(path).exists() ? path : null;
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        // After close a resolve only records its request, since start is never reached without a
        // service.
        cache = null;
    }

    private void start() {
        String path = getCachedPath(pendingUri);
        if (path != null) {
            // A cache hit is answered on the calling thread before resolve returns, with code 0
            // and no message.
            answer(pendingUri, path, null, 0);
        } else if (!cache.download(pendingUri, false, false, null)) {
            answer(pendingUri, null, pendingUri, -2);
        }
    }

    /** Hands the pending request its answer: the local file, or an error message and code. */
    private void answer(String uri, String path, String message, int code) {
        Listener listener = pendingListener;
        // Broadcasts for any other uri, such as a download from a request that a later resolve
        // replaced, are dropped, and so is everything when nothing is pending.
        if (listener == null || !uri.equals(pendingUri)) {
            return;
        }
        // The pending state is cleared before the callback, so a listener that calls resolve again
        // from inside it is not wiped out afterwards.
        pendingUri = null;
        pendingListener = null;
        if (path != null) {
            listener.onResolved(new TrackData(uri, path));
        } else {
            listener.onError(message, code);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
        cache = service;
        // The file is switched before start, so both the cache lookup and the download are
        // recorded against the app's own cache file.
        cache.switchFile(CACHE_FILE_NAME);
        if (pendingUri != null) {
            start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String uri = intent.getStringExtra("com.nordeto.draketopofsong.extra.FROM_URI");
        // Without a FROM_URI the broadcast cannot be matched to a request.
        if (uri == null) {
            return;
        }
        String action = intent.getAction();
        // The filter only admits three actions, so anything that is neither DOWNLOADED nor ERROR
        // is the cancellation and is answered with code -3.
        if (action.endsWith("AudioCache.broadcast.DOWNLOADED")) {
            answer(uri, intent.getStringExtra("com.nordeto.draketopofsong.extra.TO_PATH"), null, 0);
        } else if (action.endsWith("FileDownloader.broadcast.ERROR")) {
            answer(uri, null, intent.getStringExtra("com.nordeto.draketopofsong.extra.ERROR_MESSAGE"), -1);
        } else {
            answer(uri, null, uri, -3);
        }
    }
}
