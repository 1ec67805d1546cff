/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is also written as a status name
 * to private shared preferences, so other components can query it through readStatus without
 * binding to the service. The working playlist lives in a static field: a successful load or
 * expansion replaces it, and EXPAND and SAVE read it. A CANCEL intent is handled on the main
 * thread in onStartCommand and reaches the running worker through volatile fields.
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

/**
 * A LOAD may leave status at LOADING, STALE, NOT_FOUND, ERROR_LOADING, FRESH or CANCELLED_LOADING.
 * An EXPAND may end in EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING, and a save in SAVED or
 * ERROR_SAVING.
 */
public class Audio472461_PlaylistManager extends IntentService {
    /**
     * These are matched against the intent action in onHandleIntent, except CANCEL, which
     * onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.nordeto.draketopofsong.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.nordeto.draketopofsong.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.nordeto.draketopofsong.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.nordeto.draketopofsong.Audio472461.PlaylistManager.action.CANCEL";

    /**
     * These keys are read from incoming request intents; FILENAME is also copied onto outgoing
     * broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is exposed only through getPrefix.
     */
    private static final String SAVED_PREF_PREFIX_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.";
    /**
     * Names the preferences file that holds the persisted status under the key STATUS.
     */
    private static final String SAVED_PREF_NAME_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager";
    private static final String SAVED_PREF_STATUS = "STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_ERROR_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_PL_MNGR =
            "com.nordeto.draketopofsong.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * PLAYLIST_ID and STATUS travel on outgoing broadcasts, not on requests.
     */
    private static final String EXTRA_PLAYLIST_ID_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS_PL_MNGR =
            "com.nordeto.draketopofsong.PlaylistManager.extra.STATUS";

    /**
     * The value is 24 * 60 * 60 * 1000 = 86,400,000. It is the maximum age used when a LOAD intent
     * has no max-age extra.
     */
    private static final long NUM_MSECS_IN_DAY = 86400000;
    /**
     * This field is static, so it outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds an in-memory copy of the persisted status; broadcastError reads it to fill the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread replaces these objects on each operation, and the main thread reads them
     * in onStartCommand and onDestroy to cancel them; volatile makes the newest object visible to
     * both threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only CANCEL sets this flag and nothing resets it, so any later intent handled by the same
     * instance is also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMilliSecs > 0, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_PL_MNGR, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_PL_MNGR, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This reads the persisted status rather than the field, so it also works from components that
     * hold no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio472461_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                SAVED_PREF_NAME_PL_MNGR, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(SAVED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(
                                SAVED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {
        return SAVED_PREF_PREFIX_PL_MNGR;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every result path
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect at once instead of waiting behind queued work. The intent still goes to
        // super and is queued, but no branch in onHandleIntent matches CANCEL.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by assigning its state directly, whereas the
                    // expander is cancelled through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PL_MNGR);
                // When the extra is absent, the maximum age falls back to one day, for example
                // 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PL_MNGR,
                        NUM_MSECS_IN_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. It wins over any
                    // result, so a playlist read before the cancel is discarded and not made
                    // current.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_PL_MNGR);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS_PL_MNGR, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME_PL_MNGR, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_PL_MNGR);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME_PL_MNGR, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID_PL_MNGR, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends the load without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the whole expansion on one playlist, even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing extra yields 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID_PL_MNGR, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID_PL_MNGR, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID_PL_MNGR, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID_PL_MNGR, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PL_MNGR);
                // "".equals(null) is false, so a null filename with the flag set still gives
                // saveFlag true. savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveFlag = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING_PL_MNGR,
                                false);
                Playlist newPlaylist = null;

                // This catches a cancel that arrived before expansion started; a cancel during
                // expand() is detected afterwards through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published to the field before expand() runs so that
                            // onStartCommand can cancel it. It copies id, title, description,
                            // version, timestamp and flags, so the expanded playlist keeps the
                            // original's identity and metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.timestamp = playlist.timestamp;
                                expander.flags = playlist.flags;
                                newPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                }

                // As with loading, a cancel during expansion discards the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before currentPlaylist is
                    // replaced and the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_PL_MNGR);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID_PL_MNGR, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving here runs on the same worker thread, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveFlag) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever currentPlaylist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PL_MNGR);

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus first, as
     * every call site here does. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_PL_MNGR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_PL_MNGR, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME_PL_MNGR, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID_PL_MNGR, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so once this returns, readStatus from
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
                SAVED_PREF_NAME_PL_MNGR, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(SAVED_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop a load or expansion still in progress; a running save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() ||
                        loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() ||
                expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null for a cancel, a loader failure, a stale file, a missing file or an IOException,
     * and records the matching status for each except a cancel. For example, with maxAge
     * 86,400,000 and a file timestamp two days old, the age is about 172,800,000, which exceeds
     * the limit and gives STALE. A timestamp in the future gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load() so that a CANCEL arriving meanwhile can
        // mark it cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the file's age.
                long nowMilliSecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns without changing the status, which stays LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                final long ageMilliSecs = nowMilliSecs - loader.timestamp;

                if (maxAgeMilliSecs > 0 &&
                        (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only after the age check passes, so a stale file is
                    // never parsed into a Playlist.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wrapping the playlist in a new loader replaces the loader field. Because status is SAVING
     * while save() runs, onDestroy leaves this loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED_PL_MNGR);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME_PL_MNGR, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
