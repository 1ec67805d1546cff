/*
 * Lists one playlist's tracks on top of AudioScreen, playing a tapped track and showing a
 * long-pressed one's details in dialog 2. The info fields and trackInfoShown are the state shared
 * between showTrackInfo's callbacks and the helpers below.
 */
package com.nordeto.draketopofsong;

/**
 * Audio screen 472459: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472459 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String errorMessage;
    /** What dialog 2 shows of a track. */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean trackInfoShown;

    public Audio472459() {
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
                Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        // Each tap builds its own listener bound to this item.
        resolver.resolve(item, new TrackLoadListener(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        requestTrackInfo(item, new TrackInfoCallback(this, item), new TrackInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    /** Hands the resolved track to the player. */
    void handleTrackData(AudioItem item, TrackData trackData) {
        // Only trackData reaches AudioService.play, with this screen as the context; the item is
        // not used.
        AudioService.play(this, trackData);
    }

    /** Puts the track fields into what dialog 2 shows. */
    void applyTrackInfo() {
        // Passes title, artist, album, genre, comment, path in that order to setTrackInfo.
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    void prepareDialog() {
        // Example: before dialog 2 exists the flag is false and nothing is removed; afterwards it
        // is removed so the next showDialog(2) builds it anew.
        if (trackInfoShown) {
            removeDialog(2);
        }
    }
}
