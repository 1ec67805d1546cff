package com.nordeto.draketopofsong;

/**
 * Fills the activity's track fields from the callback result and the item, then opens dialog 2.
 */
final class Audio472452$17 implements TrackInfoListener {

    final Audio472452 audio;
    final AudioItem item;

    Audio472452$17(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo musicData) {
        audio.removeDialog(3);
        Audio472452.access$5300(audio);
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
        Audio472452.access$5100(audio);
        // trackInfoLoaded is set before dialog 2 is shown.
        audio.trackInfoLoaded = true;
        Audio472452.access$5500(audio);
        audio.showDialog(2);
    }
}
