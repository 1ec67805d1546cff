package com.nordeto.draketopofsong;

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
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::isLoading);
    }

    @Override
    void play(AudioItem item) {
        resolver.resolve(item, new Audio472452$16(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audio472452$17(this, item), new Audio472452$18(this, item), new Audio472452$19(this));
    }

    /** Hands the resolved track to the player. */
    static void access$3300(Audio472452 audio, AudioItem item, TrackData trackData) {
        AudioService.play(audio, trackData);
    }

    /** Ends the pending track info request. */
    static void access$5300(Audio472452 audio) {
        audio.finishTrackInfoRequest();
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void access$5100(Audio472452 audio) {
        audio.setTrackInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackNotes, audio.trackLocation);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void access$5500(Audio472452 audio) {
        if (audio.trackInfoLoaded) {
            audio.removeDialog(2);
        }
    }
}
