package com.nordeto.draketopofsong;

/**
 * Fallback that opens dialog 2 with only title and path. Unlike Audio472457$17, access$5500 runs
 * here before the fields and trackInfoReady are set.
 */
final class Audio472457$18 implements Runnable {

    final AudioItem item;
    final Audio472457 outer;

    Audio472457$18(Audio472457 audio, AudioItem item1) {
        this.outer = audio;
        this.item = item1;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472457.access$5300(this.outer);
        Audio472457.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audio472457.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
