/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, accepts it only if
 * it is young enough, and stores it as the static current playlist. An expand rebuilds that
 * current playlist from string-array resources and may then save it; a save writes the current
 * playlist to a file. Each step records a status in a field and in a private preferences file, so
 * static helpers can check progress from any context. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the loader or expander the worker thread is using.
 */
package com.nordeto.draketopofsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Shared prefix of every action and broadcast name, exposed by getActionPrefix so receivers
     * can match on it.
     */
    static final String ACTION_BASE =
            "com.nordeto.draketopofsong.Audio472455.PlaylistManager.";

    // local broadcasts
    static final String BROADCAST_ERROR =
            ACTION_BASE + "broadcast.ERROR";
    /**
     * Carries the filename and playlist id, and is sent only after the static current playlist has
     * been replaced with the loaded one.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name and filename, so receivers can tell a stale file from a missing or
     * unreadable one.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the expanded playlist's id; the playlist itself is read through
     * getCurrentPlaylist.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the filename that was written.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    // shared preferences file
    static final String PREFS = "com.nordeto.draketopofsong.Audio472455.PlaylistManager";

    /**
     * Request actions are private; of these, createLoadIntent is the only builder here.
     */
    private final static String ACTION_LOAD =
            ACTION_BASE + "action.LOAD";
    private final static String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";
    private final static String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";
    private final static String ACTION_CANCEL =
            ACTION_BASE + "action.CANCEL";

    // intent extras
    static final String EXTRA_FILENAME =
            "com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, onHandleIntent
     * uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordeto.draketopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.nordeto.draketopofsong.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.nordeto.draketopofsong.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids for the four string arrays used by an expand; each defaults to 0 when its extra
     * is missing.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.nordeto.draketopofsong.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.nordeto.draketopofsong.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordeto.draketopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordeto.draketopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordeto.draketopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read by broadcastError and the not-loaded broadcast, so the status must be set before those
     * are sent; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance while the process lives; written by loads,
     * expands and setCurrentPlaylist, read by expands and saves.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the loader or expander currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * An empty {@link #Audio472455_PlaylistManager() IntentService}.  To
     * make it do something, create an Intent, pass it to
     * {@link android.content.Context#startService(android.content.Intent)} and it will
     * do its work in a separate thread.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file asynchronously, without any
     * check of the playlist's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, unlike a load intent without this extra,
        // which gets a one-day limit.
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is older than
     * maxAgeMillis, or on any IOException. Status is set to match, except on cancel, where it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null with the status left at LOADING; onHandleIntent
                // then turns it into CANCELLED_LOADING.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // cancelled or failed
                    return null;
                } else {
                    // check playlist age
                    long ageMillis = nowMillis - this.loader.timestamp;
                    // Example: with maxAgeMillis of 86,400,000 (one day) and a file stamped
                    // 90,000,000 ms ago, the age exceeds the limit and the status becomes STALE. A
                    // negative age, meaning a timestamp after now, is also stale unless the check
                    // is off.
                    if (maxAgeMillis <= 0 ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // right age, read it
                        loadedPlaylist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // too old, needs regenerating
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND could never be set.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns the status of the last attempt to load a playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the field, so callers without a reference to the
        // running service still get the last status.
        SharedPreferences settings =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name; here only setStatus writes this key.
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing and is stored in the field, where
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        // A null playlist, a null or empty filename and a failed write all end the same way:
        // ERROR_SAVING and an error broadcast with the filename.
        if (saved) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // Commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns; it runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status the field holds at this moment, so each caller sets its error
        // status first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is currently being expanded or regenerated.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a file is currently being loaded or its playlist is being expanded or
     * regenerated.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);

    }

    /**
     * Checks if a playlist is currently being saved or expanded/regenerated then saved
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Android callback to create this service.
     */
    @Override
    public void onCreate() {
        // Runs before any intent is handled, so broadcastManager is ready for every broadcast made
        // in onHandleIntent.
        super.onCreate();
        // used to send local broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Android callback to destroy this service.
     */
    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a write in progress can finish; a pending or
        // running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding reports true
                // until the status changes, even for invalid input.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !("".equals(filename))) {
                    Playlist loadedPlaylist =
                            this.loadPlaylist(filename, maxAgeMillis);
                    // bail out if cancelled, this time for real
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // Checked after loading returns, covering the cancel flag, this loader and
                        // any expander left from an earlier expand in this instance.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                    if (loadedPlaylist == null) {
                        // nothing loaded
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        Audio472455_PlaylistManager.currentPlaylist = loadedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expands whatever the last load, expand or setCurrentPlaylist stored; without one
                // the request fails with ERROR_EXPANDING.
                Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    // nothing to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Because the empty-string test is false for null, a null filename with the flag
                // set still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!("".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // bail out if cancelled
                if (this.cancelled) {
                    expandedPlaylist = null;
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // expand asynchronously
                        this.expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] filesArray =
                                    res.getStringArray(filesResId);
                            String[] titlesArray =
                                    res.getStringArray(titlesResId);
                            String[] descriptionsArray =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypesArray =
                                    res.getStringArray(trackTypesResId);
                            this.expander.sortOrder = playlist.sortOrder;
                            this.expander.shuffleMode = playlist.shuffleMode;
                            this.expander.repeatMode = playlist.repeatMode;
                            this.expander.trackLimit = playlist.trackLimit;
                            // Runs synchronously on the worker thread; a cancel arriving on the
                            // main thread reaches this same expander through the field.
                            expandedPlaylist = this.expander.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // bail out if cancelled
                if ((this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else {
                    // Order of effects: status EXPANDED, AudioService notified, current playlist
                    // replaced, broadcast sent, then an optional save that moves the status to
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472455_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist as it stands when this intent is handled;
                // savePlaylist sets SAVING again itself.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio472455_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here, handled in onStartCommand()
            }
        }
    }

    /**
     * Android callback to intercept a cancel request, which must be handled
     * straightaway
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // The worker thread checks isCancelled on this same loader after loading
                    // returns, which leads to CANCELLED_LOADING.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, which is why onHandleIntent has an empty
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
