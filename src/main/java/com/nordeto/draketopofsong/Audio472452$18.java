package com.nordeto.draketopofsong;

/**
 * Fallback that opens dialog 2 with only the item's title and path set.
 */
final class Audio472452$18 implements Runnable {

    final Audio472452 audio;
    final AudioItem item;

    Audio472452$18(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472452.access$5300(audio);
        Audio472452.access$5500(audio);
        audio.trackTitle = item.title;
        // Every other track field is cleared to an empty string.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackNotes = "";
        audio.trackLocation = item.path;
        Audio472452.access$5100(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
