/*
 * Single MediaPlayer service that plays whatever local file it is handed and moves along a shared
 * playlist. Screens call play, which starts the service with the track's URI and path;
 * onStartCommand passes these straight to onResolved, which restarts the player on the file. When
 * playback completes, onCompletion finds the playing URI in the static playlist and asks
 * TrackResolver for the next track. That track comes back through onResolved or onError.
 */
package com.nordeto.draketopofsong;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The player. It plays a track's local file with MediaPlayer and follows the playlist that a
 * playlist service last loaded: when a track ends, it goes on with the next track of that playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, TrackResolver.Listener {

    private static final String ACTION_PLAY = "com.nordeto.draketopofsong.AudioService.action.PLAY";
    private static final String EXTRA_FROM_URI = "com.nordeto.draketopofsong.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.nordeto.draketopofsong.extra.TO_PATH";

    /** The playlist the player follows; set by the playlist services' worker threads. */
    private static volatile Playlist playlist;

    MediaPlayer player;
    private TrackResolver resolver;
    /**
     * URI of the track last started, matched against track paths to find the next one.
     */
    private String playingUri;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** An expanded playlist replaces the one it was made from: the player follows it. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static void play(Context context, TrackData trackData) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_FROM_URI, trackData.uri)
                .putExtra(EXTRA_TO_PATH, trackData.path));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        resolver = new TrackResolver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The path is played as given; a direct play request is not resolved.
            onResolved(new TrackData(intent.getStringExtra(EXTRA_FROM_URI), intent.getStringExtra(EXTRA_TO_PATH)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onResolved(TrackData trackData) {
        try {
            // reset returns the player to idle from any state, which setDataSource needs.
            player.reset();
            player.setDataSource(trackData.path);
            player.prepare();
            player.start();
            // Set only after start succeeds, so a track that fails leaves the previous URI in
            // place.
            playingUri = trackData.uri;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The next track could not be had: playing stops. */
    @Override
    public void onError(String message, int code) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The volatile field is read once, so a playlist swapped in by a worker thread during the
        // scan is not mixed in.
        Playlist followed = playlist;
        if (followed == null) {
            return;
        }
        List<AudioItem> tracks = followed.tracks;
        // Stops one short of the end. With tracks a, b, c, finishing b resolves c and finishing c
        // resolves nothing; a URI that is not in the list also ends playback.
        for (int i = 0; i + 1 < tracks.size(); i++) {
            if (tracks.get(i).path.equals(playingUri)) {
                resolver.resolve(tracks.get(i + 1), this);
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        resolver.close();
        player.release();
        super.onDestroy();
    }
}
