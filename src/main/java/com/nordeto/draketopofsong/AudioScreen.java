/*
 * Base activity that ties a screen to one playlist service through local broadcasts, and to the
 * player. onCreate registers for the service's LOADED, NOT_LOADED and EXPANDED broadcasts and then
 * asks it to load the screen's file. NOT_LOADED triggers expandPlaylist, and either success fills
 * the list. Subclasses pass in the service class, its action prefix and accessors for its current
 * playlist, and implement play and showTrackInfo. Track info goes through requestTrackInfo,
 * TrackInfoRequest and the shared trackInfoRequest field, which onDestroy clears.
 */
package com.nordeto.draketopofsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * What the six audio screens share. On opening, a screen asks its playlist service for its
 * playlist file; when there is none it expands an empty playlist with the app's tracks and saves
 * it. It lists the tracks, plays a tapped track and shows a long-pressed track's info in dialog 2,
 * with dialog 3 up while the info is read.
 */
abstract class AudioScreen extends Activity {

    /**
     * Prefix of the extra names that an expand request carries.
     */
    private static final String EXTRA = "com.nordeto.draketopofsong.PlaylistManager.extra.";

    private final Class<? extends IntentService> playlistManager;
    private final String actionPrefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> currentPlaylist;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final Predicate<ContextWrapper> loadingOrExpanding;

    TrackResolver resolver;
    /** The track info request whose result the screen waits for, or null. */
    TrackInfoRequest trackInfoRequest;
    private DetachingRecyclerView trackList;
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, LOADED or EXPANDED, shows the playlist that currentPlaylist
            // returns at the moment the broadcast arrives.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                trackList.setAdapter(new TrackListAdapter(AudioScreen.this, currentPlaylist.get().tracks));
            }
        }
    };

    AudioScreen(Class<? extends IntentService> playlistManager, String actionPrefix,
            BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> currentPlaylist,
            Consumer<Playlist> setCurrentPlaylist, Predicate<ContextWrapper> loadingOrExpanding) {
        this.playlistManager = playlistManager;
        this.actionPrefix = actionPrefix;
        this.loadIntent = loadIntent;
        this.currentPlaylist = currentPlaylist;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.loadingOrExpanding = loadingOrExpanding;
    }

    /** Plays the tapped track, through the screen's own track listener. */
    abstract void play(AudioItem item);

    /** Shows the long-pressed track's info, through the screen's own info classes. */
    abstract void showTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        resolver = new TrackResolver(this);

        // Registered before the load request is sent, so no reply can come while the receiver is
        // missing.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent.apply(this, playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        // A load or expansion that is still running is cancelled, because this screen will not
        // show its result.
        if (loadingOrExpanding.test(this)) {
            startService(new Intent(actionPrefix + "action.CANCEL", null, this, playlistManager));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        resolver.close();
        // Dropping the pending request makes any tags still being read end nowhere, because
        // TrackInfoRequest checks this field.
        finishTrackInfoRequest();
        super.onDestroy();
    }

    private String playlistFileName() {
        // One file per screen class: a subclass named X uses X.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    private void expandPlaylist() {
        // A new empty playlist is put in place through setCurrentPlaylist before the expand
        // request goes out. Its id is the class name and its title is the activity title. The
        // extras name the four string-array resources and ask for the result to be saved under the
        // screen's file.
        setCurrentPlaylist.accept(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, playlistManager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_paths)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", playlistFileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** Shows dialog 3 and reads the track's tags from its cached copy, or its path if local. */
    final void requestTrackInfo(AudioItem item, TrackInfoListener listener, Runnable noLocalCopy, Runnable failed) {
        showDialog(3);
        // The cached copy comes first. The track's own path is used only when it names an existing
        // file; with neither, localPath stays null and the request ends in noLocalCopy.
        String localPath = resolver.getCachedPath(item.path);
        if (localPath == null && new File(item.path).isFile()) {
            localPath = item.path;
        }
        // Replacing the field makes any earlier request that is still pending end nowhere.
        trackInfoRequest = new TrackInfoRequest(this, localPath, listener, noLocalCopy, failed);
        trackInfoRequest.start();
    }

    /** Lets go of the pending track info request; its result, if any is to come, ends nowhere. */
    final void finishTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /** Hands the resolved track to the player. */
    static void applyTrackData(AudioScreen audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void clearTrackInfo(AudioScreen audio) {
        audio.finishTrackInfoRequest();
    }

    /** Sets what dialog 2 shows: the fields that are not empty, one a line. */
    final void setTrackInfo(String... fields) {
        // Empty and null fields are skipped, so no blank lines appear: ("Song", "", null, "Rock")
        // gives "Song\nRock".
        List<String> lines = new ArrayList<>();
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        trackInfoText = TextUtils.join("\n", lines);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes its message from trackInfoText as it stands when the dialog is created.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Indeterminate, because reading tags gives no progress to show.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
