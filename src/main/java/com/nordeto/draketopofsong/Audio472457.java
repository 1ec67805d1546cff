/*
 * Lists one playlist's tracks on top of AudioScreen; a tap plays a track and a long press shows
 * its details in dialog 2. Audio472457_PlaylistManager supplies the class, action prefix and four
 * method references given to the base constructor. Tapping resolves the item through resolver with
 * a PlayListener. A long press gives requestTrackInfo an InfoListener, an InfoFallback and an
 * InfoError. All three remove dialog 3 first. The two success paths share the track fields and
 * trackInfoReady, push the fields through updateTrackFields and show dialog 2. Unlike a genre, the
 * year fills the fourth slot.
 */
package com.nordeto.draketopofsong;

import android.widget.Toast;

/**
 * Audio screen 472457: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472457 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String errorMessage;
    /** What dialog 2 shows of a track. */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean trackInfoReady;

    public Audio472457() {
        // Order: manager class, prefix, then references for creating a load intent, getting and
        // setting the current playlist, and isLoadingOrExpanding as the loading check.
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        // A fresh PlayListener per tap binds the result to the tapped item.
        resolver.resolve(item, new PlayListener(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // InfoError needs no item because it only closes dialog 3 and toasts.
        requestTrackInfo(item, new InfoListener(this, item), new InfoFallback(this, item), new InfoError(this));
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void updateTrackFields(Audio472457 audio) {
        // Passes title, artist, album, year, comment, path in that order; the year takes the slot
        // that other screens fill with a genre.
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void prepareDialog(Audio472457 audio) {
        // Example: the first time, trackInfoReady is false and nothing is removed; on later calls
        // dialog 2 is removed so showDialog(2) builds it again with the current fields.
        if (audio.trackInfoReady) {
            audio.removeDialog(2);
        }
    }

    /**
     * Callback bound to one AudioItem. Loaded track data is handed back to the outer Audio472457
     * together with that item.
     */
    static final class PlayListener implements TrackResolver.Listener {

        final AudioItem item;
        final Audio472457 outer;

        PlayListener(Audio472457 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackData trackData) {
            // The item bound at tap time goes along with the data, so the result matches the
            // tapped track.
            Audio472457.applyTrackData(this.outer, this.item, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // the message is kept only for error codes -1 and -3
            if(code == -1 || code == -3) {
                // A newer -1 or -3 message replaces an older one; other codes keep the previous
                // message.
                this.outer.errorMessage = message;
            }
        }
    }

    /**
     * Fills the track fields from the item and the looked-up info, then shows dialog 2.
     */
    static final class InfoListener implements TrackInfoListener {

        final Audio472457 outer;
        final AudioItem item;

        InfoListener(Audio472457 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is closed before anything else so it does not stay open beneath dialog 2.
            this.outer.removeDialog(3);
            Audio472457.clearTrackInfo(this.outer);
            // Title comes from the item, so it is set even when info is null.
            this.outer.trackTitle = this.item.title;
            // A null info still opens dialog 2, with artist, album and year set to empty strings
            // rather than null.
            if(info == null) {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }
            else {
                this.outer.trackArtist = info.artist;
                this.outer.trackAlbum = info.album;
                this.outer.trackYear = info.year;
            }

            // The comment is always blank on this path.
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            // Runs only after all six fields hold their new values, since it reads them.
            Audio472457.updateTrackFields(this.outer);
            // trackInfoReady is set before prepareDialog and showDialog(2) run.
            this.outer.trackInfoReady = true;
            Audio472457.prepareDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Fallback that opens dialog 2 with only title and path. Unlike InfoListener, prepareDialog runs
     * here before the fields and trackInfoReady are set.
     */
    static final class InfoFallback implements Runnable {

        final AudioItem item;
        final Audio472457 outer;

        InfoFallback(Audio472457 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio472457.clearTrackInfo(this.outer);
            // Example: on a first long press trackInfoReady is false and nothing is removed; on a
            // later one the previous dialog 2 is dropped here.
            Audio472457.prepareDialog(this.outer);
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            Audio472457.updateTrackFields(this.outer);
            // Marks dialog 2 as made, so the next long press rebuilds it.
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast; the track fields and trackInfoReady stay as they
     * were.
     */
    static final class InfoError implements Runnable {

        final Audio472457 outer;

        InfoError(Audio472457 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
