package com.nordeto.draketopofsong;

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
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audio472455$16(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audio472455$17(this, item), new Audio472455$18(this, item), new Audio472455$19(this));
    }

    /** Hands the resolved track to the player. */
    static void applyTrackData(Audio472455 audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void clearTrackInfo(Audio472455 audio) {
        audio.finishTrackInfoRequest();
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void updateTrackFields(Audio472455 audio) {
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void prepareDialog(Audio472455 audio) {
        if (audio.trackInfoLoaded) {
            audio.removeDialog(2);
        }
    }
}
