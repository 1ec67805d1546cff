/*
 * Lists one playlist's tracks on top of AudioScreen, playing a tapped track and showing a
 * long-pressed one's details in dialog 2. Audio472455_PlaylistManager supplies the class, prefix
 * and method references passed to the base constructor. A tap resolves the item through resolver
 * with a PlayListener. A long press gives requestTrackInfo an InfoListener, an InfoFallback and an
 * InfoError, each bound to this screen. The success callbacks write the shared track fields, push
 * them through updateTrackFields, set trackInfoLoaded and show dialog 2.
 */
package com.nordeto.draketopofsong;

import android.widget.Toast;

/**
 * Audio screen 472455: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472455 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String lastWarning;
    /** What dialog 2 shows of a track. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean trackInfoLoaded;

    public Audio472455() {
        // Passes the manager class and prefix, then references for creating a load intent, getting
        // and setting the current playlist, and isLoadingOrExpanding as the loading check.
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        // A new listener per tap binds the result to this item.
        resolver.resolve(item, new PlayListener(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Only InfoError is built without the item, since it writes no track field.
        requestTrackInfo(item, new InfoListener(this, item), new InfoFallback(this, item), new InfoError(this));
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void updateTrackFields(Audio472455 audio) {
        // Argument order is title, artist, album, genre, comment, path; changing it moves values
        // between the slots of dialog 2.
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void prepareDialog(Audio472455 audio) {
        // Example: before any dialog 2 has been made the flag is false and nothing is removed;
        // afterwards dialog 2 is removed so the next showDialog(2) builds it with the new fields.
        if (audio.trackInfoLoaded) {
            audio.removeDialog(2);
        }
    }

    /**
     * Holds the screen and the tapped item so that a resolved track is handed back together with
     * that item.
     */
    static final class PlayListener implements TrackResolver.Listener {
        final AudioItem item;
        final Audio472455 owner;

        PlayListener(Audio472455 audio, AudioItem item) {
            this.owner = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackData trackData) {
            // applyTrackData gets the item bound at tap time, not whichever item is current when
            // the data arrives.
            Audio472455.applyTrackData(this.owner, this.item, trackData);
        }

        @Override
        public final void onError(String warning, int cause) {
            // Only causes -3 and -1 are stored as lastWarning. Any other cause is dropped.
            if (cause != -3 && cause != -1) {
                return;
            }
            // A newer -3 or -1 overwrites a warning stored earlier.
            this.owner.lastWarning = warning;
        }
    }

    /**
     * Fills the track fields from the item and the looked-up info, then shows dialog 2.
     */
    static final class InfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audio472455 owner;

        InfoListener(Audio472455 audio, AudioItem item) {
            this.owner = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            // Runs before the fields are written so it cannot undo them.
            Audio472455.clearTrackInfo(this.owner);
            // Title and path come from the item, so both are set even when trackInfo is null.
            this.owner.trackTitle = this.item.title;
            // With no track info, artist, album and genre are blanked rather than left from the
            // previous track.
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackGenre = trackInfo.genre;
            } else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackGenre = "";
            }
            // The comment is always blank; TrackInfo does not supply it here.
            this.owner.trackComment = "";
            this.owner.trackPath = this.item.path;
            Audio472455.updateTrackFields(this.owner);
            // Set before prepareDialog and showDialog, so both see the loaded state.
            this.owner.trackInfoLoaded = true;
            Audio472455.prepareDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with the item's title and path and every other field blank.
     */
    static final class InfoFallback implements Runnable {
        final AudioItem item;
        final Audio472455 owner;

        InfoFallback(Audio472455 audio, AudioItem item) {
            this.owner = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Audio472455.clearTrackInfo(this.owner);
            // Runs before trackInfoLoaded is set: on a first long press nothing is removed, on
            // later ones the previous dialog 2 is dropped.
            Audio472455.prepareDialog(this.owner);
            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
            this.owner.trackComment = "";
            this.owner.trackPath = this.item.path;
            Audio472455.updateTrackFields(this.owner);
            // Marks dialog 2 as made, so a later long press rebuilds it.
            this.owner.trackInfoLoaded = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast; track fields and trackInfoLoaded stay as they were.
     */
    static final class InfoError implements Runnable {
        final Audio472455 owner;

        InfoError(Audio472455 audio) {
            this.owner = audio;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
