/*
 * Lists one playlist's tracks on top of AudioScreen: a tap plays a track and a long press opens
 * dialog 2 with its details. Audio472452_PlaylistManager supplies the class, action prefix and
 * method references given to the base constructor. play resolves the item through resolver with a
 * PlayListener. showTrackInfo gives requestTrackInfo an InfoListener, an InfoFallback and an
 * InfoError. Each of these removes dialog 3 first. The two success paths fill the shared track
 * fields, pass them on through updateTrackFields, set trackInfoLoaded and show dialog 2, while
 * InfoError shows a toast.
 */
package com.nordeto.draketopofsong;

import android.widget.Toast;

/**
 * Audio screen 472452: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472452 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String pendingTrackId;
    /** What dialog 2 shows of a track. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackLocation;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean trackInfoLoaded;

    public Audio472452() {
        // Order of arguments: manager class, action prefix, then references for creating a load
        // intent, getting and setting the current playlist, and the loading check, which here is
        // isLoading.
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::isLoading);
    }

    @Override
    void play(AudioItem item) {
        // Each tap builds its own PlayListener bound to this item, so overlapping resolves each
        // report against their own track.
        resolver.resolve(item, new PlayListener(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // InfoError is the only callback built without the item, as it touches no track field.
        requestTrackInfo(item, new InfoListener(this, item), new InfoFallback(this, item), new InfoError(this));
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void updateTrackFields(Audio472452 audio) {
        // Arguments go in the order title, artist, album, genre, notes, location; reordering them
        // moves values between the slots of dialog 2.
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackNotes, audio.trackLocation);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void prepareDialog(Audio472452 audio) {
        // Example: with trackInfoLoaded false (no dialog 2 made yet) this does nothing; once true,
        // dialog 2 is removed so the next showDialog(2) creates it anew with the current fields.
        if (audio.trackInfoLoaded) {
            audio.removeDialog(2);
        }
    }

    /**
     * Listener that hands a resolved track back to the activity it was built for.
     */
    static final class PlayListener implements TrackResolver.Listener {

        /**
         * Reference to the screen kept until the resolver calls back.
         */
        final Audio472452 audio;
        final AudioItem item;

        PlayListener(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackData trackData) {
            // Hands over the item bound at tap time together with the resolved data.
            Audio472452.applyTrackData(audio, item, trackData);
        }

        /**
         * Only error codes -3 and -1 keep the id in pendingTrackId. Any other error code is ignored.
         */
        @Override
        public final void onError(String id, int error) {
            switch (error) {
                case -3:
                case -1:
                    // A newer -1 or -3 replaces the stored id; any other code keeps whatever id
                    // was stored before.
                    audio.pendingTrackId = id;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the activity's track fields from the callback result and the item, then opens dialog 2.
     */
    static final class InfoListener implements TrackInfoListener {

        final Audio472452 audio;
        final AudioItem item;

        InfoListener(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo musicData) {
            // Removing dialog 3 first keeps it from staying open under dialog 2.
            audio.removeDialog(3);
            Audio472452.clearTrackInfo(audio);
            // Title is taken from the item, so it is set whether or not musicData is null.
            audio.trackTitle = item.title;
            // A null result leaves artist, album and genre as empty strings instead of null.
            if (musicData != null) {
                audio.trackArtist = musicData.artist;
                audio.trackAlbum = musicData.album;
                audio.trackGenre = musicData.genre;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackGenre = "";
            }
            audio.trackNotes = "";
            audio.trackLocation = item.path;
            // Runs after all six fields are assigned, because it reads their current values.
            Audio472452.updateTrackFields(audio);
            // trackInfoLoaded is set before dialog 2 is shown.
            audio.trackInfoLoaded = true;
            // trackInfoLoaded is already true here, so dialog 2 is always removed and rebuilt,
            // including the first time.
            Audio472452.prepareDialog(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Fallback that opens dialog 2 with only the item's title and path set.
     */
    static final class InfoFallback implements Runnable {

        final Audio472452 audio;
        final AudioItem item;

        InfoFallback(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio472452.clearTrackInfo(audio);
            // Checked before trackInfoLoaded is set below: on a first long press it removes
            // nothing; on later ones it drops the earlier dialog 2.
            Audio472452.prepareDialog(audio);
            audio.trackTitle = item.title;
            // Every other track field is cleared to an empty string.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackNotes = "";
            audio.trackLocation = item.path;
            Audio472452.updateTrackFields(audio);
            // Marks dialog 2 as made, so a later long press removes it before showing it again.
            audio.trackInfoLoaded = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
     */
    static final class InfoError implements Runnable {

        final Audio472452 audio;

        InfoError(Audio472452 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // No track field or flag is touched, so the next successful lookup still decides
            // whether dialog 2 is rebuilt.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
