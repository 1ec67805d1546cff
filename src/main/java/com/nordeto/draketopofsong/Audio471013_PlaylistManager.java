/*
 * Runs playlist load, expand and save jobs in the background for the rest of the app and reports
 * each result as a local broadcast. Every job starts by persisting a PlaylistStatus to
 * SharedPreferences and ends by persisting a result status, so static helpers such as getStatus
 * and isLoadingOrExpanding can answer from any Context without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE jobs read.
 * A CANCEL intent is caught in onStartCommand, before the worker queue, and marks the active
 * loader and expander as cancelled.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last written to SharedPreferences; error and not-loaded broadcasts copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader are kept in fields so onStartCommand and onDestroy, which run on the
     * main thread, can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the age check in loadPlaylist; an
     * intent with no max-age extra gets 86,400,000 ms (24 hours) in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context aContext, String path) {
        Intent intent = new Intent("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.LOAD", null,
                aContext, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME", path);
        long maxAge = 0L;
        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or an I/O error. The status names the cause,
     * except that a cancel during load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            long _start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // Example with max age 86,400,000: a timestamp 1,000 ms after _start gives a delta of
            // -1,000 and is STALE, and one 90,000,000 ms before gives 90,000,000, also STALE.
            long _ts = loader.timestamp;
            long _delta = _start - _ts;
            // A positive max age rejects playlists saved in the future or too long ago
            if (maxAgeMillis > 0) {
                if (_delta < 0 || _delta > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // FRESH is set only after readPlaylist returns; if it throws IOException, the catch
            // below overwrites the status.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED and stores
            // currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus; with no stored key it returns UNKNOWN, and a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper aWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = aWrapper.getSharedPreferences(
                "com.nordeto.draketopofsong.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String _status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(_status);
        }
        return status;
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different prefix and
     * do not.
     */
    public static String getActionPrefix() {
        return "com.nordeto.draketopofsong.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end as
     * ERROR_SAVING with an error broadcast; only a completed save returns early with SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field means onDestroy and a CANCEL now see the saving
            // loader, not the one used for loading.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null) return;
            try {
                loader.save(this, aFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.nordeto.draketopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME", aFilename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another thread
     * reads the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences sp = getSharedPreferences(
                "com.nordeto.draketopofsong.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the current status, so callers must set the failure status before
     * calling this.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.draketopofsong.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.STATUS", status.name());
        if (aFilename != null) {
            intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return PlaylistStatus.EXPANDING == getStatus(aContext);
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = getStatus(aContext);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through this manager,
        // so only receivers in this process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark the saving loader as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // IntentService calls this on one worker thread, one intent at a time, so jobs never
        // overlap with each other.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is 24 hours; a value of 0 or less skips the age check.
                long maxAge = workIntent.getLongExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancel signal wins over the load result: the service flag, a cancelled
                // loader, or a cancelled expander left over from an earlier job.
                if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.nordeto.draketopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.nordeto.draketopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand stored; without one, it
                // fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is read before expanding so the cancel and error broadcasts below can
                // name the playlist even if expansion yields nothing.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // All four resource ids must be supplied; a missing one reads as 0, and
                // getStringArray rejects 0 with Resources.NotFoundException.
                int fileListResId = workIntent.getIntExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.FILES_RES_ID", 0);
                int fileTitlesResId = workIntent.getIntExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                int fileDescriptionsResId = workIntent.getIntExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int fileTrackTypesResId = workIntent.getIntExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = workIntent.getStringExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty-string test, so SAVE_AFTER_EXPANDING with
                // no filename reaches savePlaylist and ends as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(
                        "com.nordeto.draketopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] locations = res.getStringArray(fileListResId);
                            String[] titles = res.getStringArray(fileTitlesResId);
                            String[] descrip = res.getStringArray(fileDescriptionsResId);
                            String[] types = res.getStringArray(fileTrackTypesResId);
                            // Fields other than id and title are copied from the source playlist
                            // so the expanded one keeps them.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.artwork = playlist.artwork;
                            expander.options = playlist.options;

                            expandedPlaylist = expander.expand(locations, titles, descrip, types).build();
                        }
                    }
                }
                // A cancel during expand takes priority over any playlist it produced, which is
                // then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before currentPlaylist is replaced and before
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.nordeto.draketopofsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra("com.nordeto.draketopofsong.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    // The save runs in this same job, after PLAYLIST_EXPANDED has been sent, and
                    // may change the status to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if ("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist; if no playlist has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = workIntent.getStringExtra("com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;

            } else if ("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.nordeto.draketopofsong.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
