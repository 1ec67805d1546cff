package com.nordeto.draketopofsong;

/**
 * Audio screen 471013: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio471013 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String pendingTrackId;
    /** What dialog 2 shows of a track. */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackLocation;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean trackInfoLoaded;

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                Audio471013_PlaylistManager::newLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audio471013$16(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audio471013$17(this, item), new Audio471013$18(this, item), new Audio471013$19(this));
    }

    /** Hands the resolved track to the player. */
    static void access$3300(Audio471013 audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void access$5300(Audio471013 audio) {
        audio.finishTrackInfoRequest();
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void access$5100(Audio471013 audio) {
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackNotes, audio.trackLocation);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void access$5500(Audio471013 audio) {
        if (audio.trackInfoLoaded) {
            audio.removeDialog(2);
        }
    }
}
