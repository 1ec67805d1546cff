package com.nordeto.draketopofsong;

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
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
                Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audio472457$16(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audio472457$17(this, item), new Audio472457$18(this, item), new Audio472457$19(this));
    }

    /** Hands the resolved track to the player. */
    static void access$3300(Audio472457 audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void access$5300(Audio472457 audio) {
        audio.finishTrackInfoRequest();
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void access$5100(Audio472457 audio) {
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void access$5500(Audio472457 audio) {
        if (audio.trackInfoReady) {
            audio.removeDialog(2);
        }
    }
}
