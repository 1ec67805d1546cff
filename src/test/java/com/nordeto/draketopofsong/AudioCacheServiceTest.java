/*
 * Tests AudioCacheService through a real binding under Robolectric, with tracks served by
 * LocalServer. Each test starts with bind(), which waits through ServiceHost until the binder
 * arrives. The service is then driven by direct calls and by started intents, and the results are
 * observed through the Broadcasts recorder. The tests cover fetching once and saving, refusing
 * without a network, deleting, cancelling, switching and preloading files, and a download that
 * finishes after the current file changed.
 */
package com.nordeto.draketopofsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of every intent extra key that the service reads and writes.
     */
    private static final String X = "com.nordeto.draketopofsong.extra.";

    private Application app;
    private LocalServer server;
    private ServiceHost host;
    private Broadcasts broadcasts;
    private AudioCacheService cache;

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        host = new ServiceHost(AudioCacheService.class);
        // The recorder is registered before binding, so it catches even the earliest broadcasts;
        // it records only the names listed here.
        broadcasts = new Broadcasts("AudioCache.STATUS_CHANGE", "AudioCache.DOWNLOADED", "AudioCache.ALREADY_IN_CACHE",
                "AudioCache.DELETED", "AudioCache.SAVED", "AudioCache.LOADED", "AudioCache.ERROR", "FileDownloader.CANCELLED");
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService delivers the connection asynchronously, so the host is pumped until the
        // callback has set cache.
        host.runUntil(() -> cache != null);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the local HTTP server down without waiting for open exchanges to finish.
        server.server.stop(0);
    }

    private String downloaded() {
        // The wait ends at the first DOWNLOADED broadcast, and the path comes from the newest one,
        // which is the same broadcast when only one download ran.
        host.runUntil(() -> !broadcasts.of("AudioCache.DOWNLOADED").isEmpty());
        return broadcasts.last("AudioCache.DOWNLOADED", "TO_PATH");
    }

    /** Saves the map the service holds, with uri downloaded, as fileName, and lets it go as a new process would. */
    private void save(String fileName, String uri) {
        // The uri is marked before the save, so the written file contains it.
        cache.setItemDownloaded(uri, true);
        app.startService(new Intent("com.nordeto.draketopofsong.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", fileName));
        host.runUntil(() -> fileName.equals(broadcasts.last("AudioCache.SAVED", "FILENAME")));
        AudioCacheService.putCache(fileName, null);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceAndSavesTheCurrentFile() throws Exception {
        byte[] body = LocalServer.bytes(1000);
        String uri = server.serve("/one.mp3", "audio/mpeg", body);
        cache.switchFile("downloads");
        // Switching to "downloads" first means the finished download is saved under that name,
        // which the later read from AudioCacheLoader checks.
        assertTrue(cache.download(uri, false, false, null));
        // The service runs in the foreground while it downloads and leaves the foreground once the
        // download is done.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        String path = downloaded();

        assertArrayEquals(body, Files.readAllBytes(Paths.get(path)));
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.of("AudioCache.STATUS_CHANGE")) statuses.add(intent.getStringExtra(X + "STATUS"));
        // The statuses must come in exactly this order, one broadcast each.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.runUntil(() -> "downloads".equals(broadcasts.last("AudioCache.SAVED", "FILENAME")));
        assertEquals(path, AudioCacheLoader.read(app, "downloads").getCachePath(uri));

        // A second request for a cached uri still returns true but is answered with
        // ALREADY_IN_CACHE; the single accepted request below shows the server was not asked
        // again.
        assertTrue(cache.download(uri, false, false, null));
        host.step();
        assertEquals(path, broadcasts.last("AudioCache.ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, server.accepts.size());
    }

    @Test
    public void downloadIsRefusedWithoutNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Without a network the request is refused at once: no FileDownloader is running
        // afterwards and no foreground notification was posted.
        assertFalse(cache.download(server.url("/none.mp3"), false, false, null));
        host.step();
        assertNull(host.get(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFileAndRefusesUnknownUris() {
        String uri = server.serve("/delete.mp3", "audio/mpeg", LocalServer.bytes(100));
        assertTrue(cache.download(uri, false, false, null));
        String path = downloaded();
        app.startService(new Intent("com.nordeto.draketopofsong.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
        // The host is pumped until the DELETED broadcast names the very path that was downloaded.
        host.runUntil(() -> path.equals(broadcasts.last("AudioCache.DELETED", "TO_PATH")));

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        // Deleting removes the file and the downloaded flag but keeps the item, now READY; a uri
        // the service never knew makes deleteItem return false.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
        assertFalse(cache.deleteItem(server.url("/unknown.mp3")));
    }

    @Test
    public void cancelDownloadStopsTheTransferAndLeavesNoFile() {
        CountDownLatch release = new CountDownLatch(1);
        // The handler announces 2000 bytes, sends half, then blocks for up to 10 seconds, so the
        // cancel arrives while the transfer is in progress.
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        String uri = server.url("/slow.mp3");
        cache.download(uri, false, false, null);
        host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        // One step lets the cancel be handled before the server is released, so the rest of the
        // body never completes a normal download.
        host.step();
        // Releasing the handler lets the blocked transfer end, which is what makes the downloader
        // send its second CANCELLED.
        release.countDown();
        // The downloader says CANCELLED when the cancel comes and again when the transfer stops.
        host.runUntil(() -> broadcasts.of("FileDownloader.CANCELLED").size() == 2);

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        // The partly written file is removed as well.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertTrue(broadcasts.of("AudioCache.DOWNLOADED").isEmpty());
    }

    @Test
    public void switchFileLoadsTheSavedFileAndMergesWhatTheServiceHeld() {
        save("switched", "saved-song");
        cache.switchFile("switched");
        // This entry is added while the load of "switched" is still pending; both entries being
        // present after LOADED shows the loaded map is merged with what the service held instead
        // of replacing it.
        cache.setItemDownloaded("held-song", true);
        host.runUntil(() -> !broadcasts.of("AudioCache.LOADED").isEmpty());

        assertTrue(cache.isDownloaded("saved-song"));
        assertTrue(cache.isDownloaded("held-song"));
    }

    @Test
    public void preloadMergesAnotherFileDeletesItAndMarksItNotFound() {
        save("other", "other-song");
        cache.switchFile("current");
        // "current" has no file: the loader's FILE_NOT_FOUND comes back as an ERROR.
        host.runUntil(() -> !broadcasts.of("AudioCache.ERROR").isEmpty());
        cache.setItemDownloaded("current-song", true);
        cache.preload("other");
        // preload merges "other" into the current map and deletes its file, so the wait covers
        // both the LOADED broadcast and the missing file.
        host.runUntil(() -> !broadcasts.of("AudioCache.LOADED").isEmpty() && !app.getFileStreamPath("other").exists());

        assertTrue(cache.isDownloaded("other-song"));
        assertTrue(cache.isDownloaded("current-song"));
        // A second preload of the now deleted file starts no service at all.
        cache.preload("other");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = server.serve("/other.mp3", "audio/mpeg", LocalServer.bytes(100));
        cache.switchFile("first");
        cache.download(uri, false, false, null);
        // The download began while "first" was current, and the switch to "second" happens before
        // it ends; the result must land in the saved "first" file, not in the current map.
        cache.switchFile("second");
        String path = downloaded();

        AudioCacheMap first = AudioCacheLoader.read(app, "first");
        assertTrue(first.isDownloaded(uri));
        assertEquals(path, first.getCachePath(uri));
        assertFalse(cache.isDownloaded(uri));
    }
}
