/*
 * Runs each of the six screens under Robolectric, with AudioCacheService hosted by ServiceHost,
 * tracks served by LocalServer, and playback and tags faked by Robolectric's shadow player and
 * metadata retriever. Most tests write a playlist file for each screen, launch the screen and wait
 * until its list shows the expected rows. They then tap or long-press rows and check the cached
 * file being played, the info dialog, toasts, an error field read by reflection, or the playlist
 * manager's status in shared preferences. titles is also used by AppRunner.
 */
package com.nordeto.draketopofsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Opens each of the six screens as a launcher does and uses it as a person would. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /** Each screen, and the field its track listener keeps a download's error message in. */
    private static final Object[][] SCREENS = {
        {Audio471013.class, "pendingTrackId"},
        {Audio472452.class, "pendingTrackId"},
        {Audio472455.class, "lastWarning"},
        {Audio472457.class, "errorMessage"},
        {Audio472459.class, "errorMessage"},
        {Audio472461.class, "trackDataError"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // The service's copy of the resolver's cache file is cleared, so tracks marked as
        // downloaded in an earlier test are not reused.
        AudioCacheService.putCache(TrackResolver.CACHE_FILE_NAME, null);
        host = new ServiceHost(AudioCacheService.class);
        server = new LocalServer();
        // The shadow player decodes nothing: every track lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AudioScreen> screen(Object[] row) {
        return (Class<? extends AudioScreen>) row[0];
    }

    /** Saves the screen's playlist file with one track per path, titled by the path's last letter. */
    private void savePlaylist(Class<? extends AudioScreen> screen, String... paths) throws IOException {
        // Each title is the path's last character: "/a" gives "a", "one.mp3" gives "3", and a url
        // ending in "/remote" gives "e", the title expected for that track later on.
        Playlist playlist = new Playlist(screen.getSimpleName(), "saved");
        for (String path : paths) {
            playlist.tracks.add(new AudioItem(path.substring(path.length() - 1), path, "", "audio/mpeg"));
        }
        // The screen reads its playlist from "<simple class name>.playlist", the same name checked
        // in the first test.
        new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + ".playlist");
    }

    private <T extends Activity> T open(Class<T> screen, int tracks) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        T activity = Robolectric.buildActivity(screen, launch).setup().get();
        // setup runs the activity up to resumed, and the host is then pumped until the list shows
        // exactly the given number of rows.
        host.runUntil(() -> titles(activity).size() == tracks);
        return activity;
    }

    static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Idling the main looper lets posted layout and adapter updates land. Only attached
        // children are read, so only rows on screen are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void tap(Activity activity, int position, boolean longPress) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        if (longPress) {
            // The position is a child index, which equals the adapter position only while the list
            // is not scrolled.
            list.getChildAt(position).performLongClick();
        } else {
            list.getChildAt(position).performClick();
        }
    }

    /** The cached file of the track the player plays, or null when it plays something else. */
    private File playing(String uri) {
        AudioService player = host.get(AudioService.class);
        String path = host.get(AudioCacheService.class).getCachePath(uri);
        // This is null when AudioService is not running, its player is not playing, or its data
        // source is some other file than the uri's cached path.
        return player != null && shadowOf(player.player).isReallyPlaying()
                && DataSource.toDataSource(path).equals(shadowOf(player.player).getDataSource()) ? new File(path) : null;
    }

    /** What the screen's dialog 2 shows, or null when it shows none. */
    private static String dialog2(Activity activity) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return dialog == null || !dialog.isShowing() ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private File localTrack(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void openingListsTheTracksOfTheExpandedPlaylist() {
        for (Object[] row : SCREENS) {
            // With no saved playlist file, each screen lists three tracks and then writes its
            // playlist file, which the wait below checks.
            Activity activity = open(screen(row), 3);

            assertEquals(List.of("Track 1", "Track 2", "Track 3"), titles(activity));
            host.runUntil(() -> new File(app.getFilesDir(), screen(row).getSimpleName() + ".playlist").exists());
        }
    }

    @Test
    public void aTapPlaysTheTrackAndThePlayerGoesOnWithTheNext() throws IOException {
        byte[] first = LocalServer.bytes(3000);
        byte[] second = LocalServer.bytes(5000);
        String a = server.serve("/a", "audio/mpeg", first);
        String b = server.serve("/b", "audio/mpeg", second);
        for (Object[] row : SCREENS) {
            savePlaylist(screen(row), a, b);
            Activity activity = open(screen(row), 2);

            tap(activity, 0, false);
            // The tap downloads the track into the cache first, so playing compares the player's
            // source with that cached file.
            host.runUntil(() -> playing(a) != null);
            assertArrayEquals(first, Files.readAllBytes(playing(a).toPath()));

            // Each fake track lasts 60000 ms, so idling the main looper for a minute ends the
            // first track and lets the player go on to the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            host.runUntil(() -> playing(b) != null);
            assertArrayEquals(second, Files.readAllBytes(playing(b).toPath()));
            // The player is stopped so that the next screen starts without the previous screen's
            // track still playing.
            host.get(AudioService.class).player.stop();
        }
    }

    @Test
    public void aLongPressShowsTheTrackInfoJustRead() throws IOException {
        String one = localTrack("one.mp3").getPath();
        String two = localTrack("two.mp3").getPath();
        for (String[] tags : new String[][] {{one, "Artist One", "Album One"}, {two, "Artist Two", "Album Two"}}) {
            // The shadow retriever returns these tags for the file path they are registered under.
            ShadowMediaMetadataRetriever.addMetadata(tags[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[1]);
            ShadowMediaMetadataRetriever.addMetadata(tags[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[2]);
        }
        for (Object[] row : SCREENS) {
            savePlaylist(screen(row), one, two);
            Activity activity = open(screen(row), 2);

            tap(activity, 0, true);
            // Dialog 3, a progress dialog, is shown at once while the tags are read.
            assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
            host.runUntil(() -> dialog2(activity) != null);
            assertTrue(dialog2(activity).contains("Artist One\nAlbum One"));
            // Robolectric's removeDialog forgets a dialog without dismissing it.
            assertNull(shadowOf(activity).getDialogById(3));

            // Dialog 2 is dismissed, so the next wait only ends when the second track's dialog
            // shows.
            shadowOf(activity).getDialogById(2).dismiss();
            tap(activity, 1, true);
            host.runUntil(() -> dialog2(activity) != null);
            assertTrue(dialog2(activity).contains("Artist Two\nAlbum Two"));
        }
    }

    @Test
    public void aFailedDownloadKeepsItsMessageAndOneThatCannotStartIsIgnored() throws IOException {
        // No handler is made for this path, so the local server answers 404, which the kept
        // message must contain.
        String missing = server.url("/missing");
        for (Object[] row : SCREENS) {
            savePlaylist(screen(row), missing);
            Activity activity = open(screen(row), 1);

            tap(activity, 0, false);
            // The name of the field differs from screen to screen and is taken from SCREENS.
            host.runUntil(() -> ReflectionHelpers.getField(activity, (String) row[1]) != null);
            assertTrue(((String) ReflectionHelpers.getField(activity, (String) row[1])).contains("404"));

            ReflectionHelpers.setField(activity, (String) row[1], null);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // Without an active network the cache refuses to start the download (code -2); the
            // screen must ignore that, leaving its field null and starting no AudioService.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            tap(activity, 0, false);
            // A condition that is always true makes the host run its queued work once before the
            // checks.
            host.runUntil(() -> true);
            assertNull(ReflectionHelpers.getField(activity, (String) row[1]));
            assertNull(host.get(AudioService.class));
            // The network is restored so the next screen can download again.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void trackInfoWithNoLocalCopyShowsThePathAndAFailedReadShowsAToast() throws IOException {
        String remote = server.url("/remote");
        String broken = localTrack("broken.mp3").getPath();
        // Reading this file's tags throws, which drives the toast case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        for (Object[] row : SCREENS) {
            savePlaylist(screen(row), remote, broken);
            Activity activity = open(screen(row), 2);

            tap(activity, 0, true);
            host.runUntil(() -> dialog2(activity) != null);
            // Audio472461 titles a track from its tags and shows its type; the others show its title.
            assertEquals((row[0] == Audio472461.class ? "audio/mpeg" : "e") + "\n" + remote, dialog2(activity));
            shadowOf(activity).getDialogById(2).dismiss();

            tap(activity, 1, true);
            // A failed read shows only a toast and no dialog.
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(dialog2(activity));
            // Toasts are reset so the next screen's wait does not end on this screen's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void leavingWhileThePlaylistLoadsCancelsTheLoad() throws Exception {
        for (Object[] row : SCREENS) {
            String name = screen(row).getSimpleName();
            // Reading a named pipe holds the load until the test opens its other end.
            File pipe = new File(app.getFilesDir(), name + ".playlist");
            // mkfifo must exit with 0; the test needs a system that has that command.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            // The playlist manager of each screen keeps its STATUS in shared preferences named
            // from this prefix.
            String prefix = "com.nordeto.draketopofsong." + name + ".PlaylistManager";
            ActivityController<? extends AudioScreen> controller =
                    Robolectric.buildActivity(screen(row), new Intent(Intent.ACTION_MAIN)).setup();
            host.runUntil(() -> "LOADING".equals(app.getSharedPreferences(prefix, 0).getString("STATUS", null)));

            // The screen is torn down while its load is stuck reading the pipe, and one step lets
            // the teardown be handled.
            controller.pause().stop().destroy();
            host.step();
            // Opening the pipe's write end and closing it at once gives the blocked reader
            // end-of-file, so the load ends and reports CANCELLED_LOADING.
            new FileOutputStream(pipe).close();
            host.runUntil(() -> "CANCELLED_LOADING".equals(app.getSharedPreferences(prefix, 0).getString("STATUS", null)));
        }
    }
}
