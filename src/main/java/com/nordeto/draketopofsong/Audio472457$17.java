package com.nordeto.draketopofsong;

final class Audio472457$17 implements TrackInfoListener {

    final Audio472457 outer;
    final AudioItem item;

    Audio472457$17(Audio472457 audio, AudioItem item1) {
        this.outer = audio;
        this.item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio472457.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null info still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if(info == null) {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        else {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        }

        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audio472457.access$5100(this.outer);
        // trackInfoReady is set before access$5500 and showDialog(2) run.
        this.outer.trackInfoReady = true;
        Audio472457.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
