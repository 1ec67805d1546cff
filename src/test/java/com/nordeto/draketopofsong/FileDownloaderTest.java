/*
 * Tests FileDownloader by starting it with intents that carry a source url, a target path, an
 * Accept header, an overwrite flag and refused MIME types. The bodies come from LocalServer, and
 * the outcome is read from the downloader's local broadcasts through Broadcasts while ServiceHost
 * runs the service. The tests cover downloading into a folder with progress reports, keeping an
 * existing file, ignoring a cancel that matches no download, and errors.
 */
package com.nordeto.draketopofsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String X = "com.nordeto.draketopofsong.extra.";

    private Application app;
    private LocalServer server;
    private ServiceHost host;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        host = new ServiceHost();
        broadcasts = new Broadcasts("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "FileDownloader.ERROR");
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private void download(String url, String toPath, boolean overwrite, String... unacceptable) {
        // Every call queues one more request, so several can be pending before the host runs them.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", toPath).putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "OVERWRITE", overwrite)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable))));
    }

    @Test
    public void downloadsIntoAFolderReportingProgressByTheThreshold() throws Exception {
        // 5 << 20 is 5,242,880 bytes, or 5 MiB.
        byte[] body = LocalServer.bytes(5 << 20);
        // The target is the cache folder itself, so the file takes its name from the url's last
        // segment, "song.mp3".
        download(server.serve("/music/song.mp3", "audio/mpeg", body), app.getCacheDir().getPath(), true);
        host.runUntil(() -> !broadcasts.of("FileDownloader.DOWNLOADED").isEmpty());

        File file = new File(app.getCacheDir(), "song.mp3");
        assertEquals(file.getPath(), broadcasts.last("FileDownloader.DOWNLOADED", "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(Collections.singletonList("audio/*"), server.accepts);
        assertEquals(1, broadcasts.of("FileDownloader.DOWNLOADING").size());
        // 5 MiB with the 2 MiB threshold: after 2 MiB, after 4 MiB and at the end.
        List<Intent> progress = broadcasts.of("FileDownloader.PROGRESS");
        assertEquals(3, progress.size());
        // The last report carries the full length as both progress and total.
        assertEquals(body.length, progress.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws Exception {
        File file = new File(app.getCacheDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With overwrite false and the file already present, the existing file is kept.
        download(server.serve("/kept.mp3", "audio/mpeg", LocalServer.bytes(100)), file.getPath(), false);
        host.runUntil(() -> !broadcasts.of("FileDownloader.DOWNLOADED").isEmpty());

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        // No request reached the server, yet DOWNLOADED was still broadcast.
        assertTrue(server.accepts.isEmpty());
    }

    @Test
    public void aCancelThatMatchesNoDownloadIsNoRequest() {
        // The cancel names a url with no download; the following download must still succeed
        // without any error broadcast.
        app.startService(new Intent("com.nordeto.draketopofsong.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", server.url("/other.mp3")));
        download(server.serve("/after.mp3", "audio/mpeg", LocalServer.bytes(100)), new File(app.getCacheDir(), "after.mp3").getPath(), true);
        host.runUntil(() -> !broadcasts.of("FileDownloader.DOWNLOADED").isEmpty());

        assertTrue(broadcasts.of("FileDownloader.ERROR").isEmpty());
    }

    @Test
    public void reportsRefusedTypesHttpErrorsAndMissingParametersAsErrors() {
        File file = new File(app.getCacheDir(), "error.mp3");
        String page = server.serve("/page", "text/html; charset=utf-8", LocalServer.bytes(100));
        server.server.createContext("/gone", exchange -> {
            // A length of -1 sends the 404 status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The served type "text/html; charset=utf-8" is still refused by "text/html". The other
        // two requests fail with a 404 and with no target path, for three errors in all.
        download(page, file.getPath(), true, "text/html");
        download(server.url("/gone"), file.getPath(), true);
        download(page, null, true);
        host.runUntil(() -> broadcasts.of("FileDownloader.ERROR").size() == 3);

        for (Intent error : broadcasts.of("FileDownloader.ERROR")) {
            assertFalse(error.getStringExtra(X + "ERROR_MESSAGE").isEmpty());
        }
        // None of the failures leaves a file at the target path.
        assertFalse(file.exists());
        assertTrue(broadcasts.of("FileDownloader.DOWNLOADED").isEmpty());
    }
}
