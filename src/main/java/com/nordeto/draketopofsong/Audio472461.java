package com.nordeto.draketopofsong;

/**
 * Audio screen 472461: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472461 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String trackDataError;
    /** What dialog 2 shows of a track. */
    String pendingTitle, pendingArtist, pendingAlbum, pendingComment, pendingType, pendingPath;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean pendingAdd;

    public Audio472461() {
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(),
                Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
                Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audio472461$16(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audio472461$17(this, item), new Audio472461$18(this, item), new Audio472461$19(this));
    }

    /** Hands the resolved track to the player. */
    static void access$3300(Audio472461 audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void access$5300(Audio472461 audio) {
        audio.finishTrackInfoRequest();
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void access$5100(Audio472461 audio) {
        audio.setTrackInfo(audio.pendingTitle, audio.pendingArtist, audio.pendingAlbum, audio.pendingComment, audio.pendingType, audio.pendingPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void access$5500(Audio472461 audio) {
        if (audio.pendingAdd) {
            audio.removeDialog(2);
        }
    }
}
