/*
 * Runs the same scenarios against each of six playlist services whose static helpers have
 * differing names. Each Manager entry binds one service's class, action prefix and static methods
 * to common function fields, so one loop body per test covers them all. A scenario starts an
 * intent on the application, lets ServiceHost deliver it and pump the main looper until the
 * expected local broadcast is the latest one caught, then checks its extras and the service's
 * static status and current playlist. That static state outlives a test, so tests set the current
 * playlist explicitly before relying on it.
 */
package com.nordeto.draketopofsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Drives the six playlist services through their intents, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for every service, unlike action names, which use each
     * service's own prefix.
     */
    private static final String EXTRA = "com.nordeto.draketopofsong.PlaylistManager.extra.";

    /** One playlist service and its static calls. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * For the Audio472452 entry the last two are bound to its isLoading and isSaving.
         */
        final Predicate<ContextWrapper> expanding, loadingOrExpanding, savingOrExpanding;

        Manager(Class<? extends IntentService> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loadingOrExpanding,
                Predicate<ContextWrapper> savingOrExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.expanding = expanding;
            this.loadingOrExpanding = loadingOrExpanding;
            this.savingOrExpanding = savingOrExpanding;
        }

        /**
         * Builds an explicit intent for actions used here without a static factory (LOAD with
         * extra options, EXPAND, SAVE, CANCEL); the FILENAME extra is put even when null, which
         * the error tests rely on.
         */
        Intent intent(String action, String filename) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                    .putExtra(EXTRA + "FILENAME", filename);
        }
    }

    /**
     * Static and shared by every test; the entries differ in which method supplies each part
     * (newLoadIntent or createLoadIntent, getStatus or readStatus, getPrefix for the last), which
     * is why they are wrapped rather than called directly.
     */
    static final Manager[] MANAGERS = {
        new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                Audio471013_PlaylistManager::newLoadIntent, Audio471013_PlaylistManager::getStatus,
                Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist,
                Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
                Audio471013_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::readStatus,
                Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist,
                Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoading,
                Audio472452_PlaylistManager::isSaving),
        new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getStatus,
                Audio472455_PlaylistManager::getCurrentPlaylist, Audio472455_PlaylistManager::setCurrentPlaylist,
                Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
                Audio472455_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::readStatus,
                Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist,
                Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
                Audio472457_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getStatus,
                Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist,
                Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding,
                Audio472459_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(),
                Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::readStatus,
                Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist,
                Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding,
                Audio472461_PlaylistManager::isSavingOrExpanding),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test, which also resets LocalBroadcastManager, so receivers of earlier
     * tests no longer hear anything.
     */
    private ServiceHost host;
    /**
     * Filled on the main looper by the receiver registered in setUp and emptied by run before each
     * start.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The host must exist before the receiver is registered: its constructor drops the
        // LocalBroadcastManager singleton, so a receiver registered earlier would sit on a
        // discarded instance and hear nothing.
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            // Five names for each of six prefixes gives thirty actions in one filter, so a single
            // receiver records every service's outcome.
            for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        // A broadcast carrying the default category only matches a filter that lists it;
        // broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the intent and waits for the service's broadcast named last; returns it. */
    private Intent run(Manager manager, Intent intent, String last) {
        // Clearing first leaves only this start's broadcasts, so an earlier one such as
        // PLAYLIST_EXPANDED before PLAYLIST_SAVED stays readable at index 0; if a different final
        // broadcast arrives instead, runUntil times out after ten seconds with an AssertionError.
        received.clear();
        app.startService(intent);
        String action = manager.prefix + "broadcast." + last;
        host.runUntil(() -> !received.isEmpty() && received.get(received.size() - 1).getAction().equals(action));
        return received.get(received.size() - 1);
    }

    /**
     * The id doubles as test data: the title is built from it, and one fixed track keeps the
     * playlist non-empty.
     */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Title of " + id);
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "first", "audio/mpeg"));
        return playlist;
    }

    private void saveFile(Playlist playlist, String filename) throws IOException {
        // Writes through the same loader class the services read with, into the app's private
        // files directory.
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    /**
     * Java serialization turns every field into bytes, so assertArrayEquals on two results
     * compares whole playlists without calling Playlist.equals.
     */
    private static byte[] bytes(Playlist playlist) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(playlist);
        }
        return out.toByteArray();
    }

    @Test
    public void loadReadsThePlaylistFile() throws IOException {
        for (Manager manager : MANAGERS) {
            // Every manager overwrites the same file name, and using its prefix as the id makes a
            // file left from the previous iteration fail the id check.
            saveFile(playlist(manager.prefix), "list");

            Intent loaded = run(manager, manager.loadIntent.apply(app, "list"), "PLAYLIST_LOADED");

            assertEquals(manager.prefix, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
            // A freshly built playlist is compared with the loaded one, so any field the save and
            // load round trip changes shows up as a byte difference.
            assertArrayEquals(bytes(playlist(manager.prefix)), bytes(manager.current.get()));
        }
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            // Cleared so the final assertNull proves that none of the failed loads below set a
            // playlist.
            manager.setCurrent.accept(null);
            saveFile(playlist("old"), "old");
            // The 5 ms sleep against a 1 ms MAX_AGE_MILLISECS leaves the file older than allowed,
            // so STALE is the expected reason.
            Thread.sleep(5);
            Intent stale = run(manager, manager.intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            Intent missing = run(manager, manager.loadIntent.apply(app, "missing"), "PLAYLIST_NOT_LOADED");
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            // Mode 0 is MODE_PRIVATE, which replaces earlier content; plain text is not a
            // serialized object stream, so reading it fails.
            try (FileOutputStream out = app.openFileOutput("garbage", 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            Intent unreadable = run(manager, manager.loadIntent.apply(app, "garbage"), "PLAYLIST_NOT_LOADED");
            assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

            try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("other-format", 0))) {
                // Writing the current time keeps this file from being turned away as stale, so the
                // failure has to come from the header itself.
                out.writeInt(2);
                out.writeLong(System.currentTimeMillis());
            }
            // A header the loader can't use fails it without an exception.
            Intent otherFormat = run(manager, manager.loadIntent.apply(app, "other-format"), "PLAYLIST_NOT_LOADED");
            assertEquals("ERROR_LOADING", otherFormat.getStringExtra(EXTRA + "STATUS"));
            // After a failed load the service must no longer report itself busy.
            assertFalse(manager.loadingOrExpanding.test(app));

            // An empty file name ends in ERROR rather than PLAYLIST_NOT_LOADED, so run waits for
            // ERROR here.
            Intent noName = run(manager, manager.loadIntent.apply(app, ""), "ERROR");
            assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
            assertNull(manager.current.get());
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        for (Manager manager : MANAGERS) {
            Playlist unexpanded = new Playlist("id", "title");
            // The current playlist's id and title must survive expansion; only its tracks come
            // from the resource arrays.
            manager.setCurrent.accept(unexpanded);

            // With SAVE_AFTER_EXPANDING the service sends two broadcasts, so run waits for the
            // second while the first stays at index 0.
            run(manager, manager.intent("EXPAND", "expanded")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.track_paths)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");

            assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist expanded = manager.current.get();
            assertEquals("id", expanded.id);
            assertEquals("title", expanded.title);
            // Three tracks; checking every field of the one at index 1 shows the four arrays are
            // combined position by position.
            assertEquals(3, expanded.tracks.size());
            AudioItem second = expanded.tracks.get(1);
            assertEquals("Track 2", second.title);
            assertEquals("http://localhost:8080/audio/track2.mp3", second.path);
            assertEquals("The second track", second.description);
            assertEquals("audio/mpeg", second.type);
            // The save went to the name in the FILENAME extra, inside the app's files directory.
            assertTrue(new File(app.getFilesDir(), "expanded").exists());
            // The player follows the expanded playlist.
            assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        }
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws IOException {
        for (Manager manager : MANAGERS) {
            // Every field is moved off its default so the byte comparison covers all of them, and
            // a second track adds another path form and type.
            Playlist saved = playlist("saved");
            saved.tracks.add(new AudioItem("Two", "/sdcard/2.mp3", "second", "audio/ogg"));
            saved.description = "d";
            saved.artwork = "a";
            saved.shuffleMode = 2;
            saved.trackLimit = 9;
            saved.annotation = "n";
            saved.author = "w";
            saved.timestamp = 123L;
            saved.flags = 4;
            manager.setCurrent.accept(saved);

            Intent done = run(manager, manager.intent("SAVE", "saved"), "PLAYLIST_SAVED");
            // The saved broadcast echoes the file name that was written.
            assertEquals("saved", done.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

            // Cleared so the playlist compared below is one read back from disk, not the object
            // just saved.
            manager.setCurrent.accept(null);
            run(manager, manager.loadIntent.apply(app, "saved"), "PLAYLIST_LOADED");
            assertArrayEquals(bytes(saved), bytes(manager.current.get()));
        }
    }

    @Test
    public void nothingToExpandOrSaveIsAnError() {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(null);
            // With no current playlist there is nothing to expand or save; each attempt ends in
            // ERROR with its own status.
            Intent expand = run(manager, manager.intent("EXPAND", null), "ERROR");
            assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));

            Intent save = run(manager, manager.intent("SAVE", "file"), "ERROR");
            assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));

            manager.setCurrent.accept(playlist("p"));
            // A playlist exists now, so the null FILENAME alone makes this save fail.
            Intent noName = run(manager, manager.intent("SAVE", null), "ERROR");
            assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelWhileALoadRunsEndsItCancelled() throws Exception {
        for (Manager manager : MANAGERS) {
            // Reading a named pipe blocks the load until the test opens its other end.
            File pipe = new File(app.getFilesDir(), "pipe");
            // mkfifo fails on an existing path and the previous iteration leaves one behind; the
            // test needs a mkfifo command on the PATH.
            pipe.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            received.clear();
            app.startService(manager.loadIntent.apply(app, "pipe"));
            // Waits until the worker is inside the blocked read; the other two predicates must
            // stay false because only a load is running.
            host.runUntil(() -> manager.loadingOrExpanding.test(app));
            assertFalse(manager.expanding.test(app));
            assertFalse(manager.savingOrExpanding.test(app));

            // step delivers CANCEL through onStartCommand while the worker is still stuck in the
            // read, so it arrives before the load can finish.
            app.startService(manager.intent("CANCEL", null));
            host.step();
            // Opening the write end releases the waiting reader, and closing it at once gives end
            // of file, so the load finishes and reports the cancel.
            new FileOutputStream(pipe).close();
            host.runUntil(() -> !received.isEmpty());

            // received was cleared before the load started, so index 0 is the first broadcast the
            // load produced.
            assertEquals(manager.prefix + "broadcast.ERROR", received.get(0).getAction());
            assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertFalse(manager.loadingOrExpanding.test(app));
        }
    }

    @Test
    public void cancelWhileAnExpandRunsEndsItCancelled() {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(playlist("p"));
            // The worker is held before it takes the EXPAND, so the CANCEL lands while it runs.
            Looper worker = ReflectionHelpers.getField(host.create(manager.type), "mServiceLooper");
            shadowOf(worker).pause();
            received.clear();
            app.startService(manager.intent("EXPAND", null));
            app.startService(manager.intent("CANCEL", null));
            // Both intents go through onStartCommand while the worker is paused, so the EXPAND is
            // still queued when the CANCEL arrives.
            host.deliver();
            // Releasing the worker runs the queued work on it.
            shadowOf(worker).idle();
            host.runUntil(() -> !received.isEmpty());

            assertEquals(manager.prefix + "broadcast.ERROR", received.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("p", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("p", manager.current.get().id);
            // Exactly one broadcast: no PLAYLIST_EXPANDED was sent before the cancel was reported.
            assertEquals(1, received.size());
            // The playlist is left as it was and the status records why.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        }
    }
}
