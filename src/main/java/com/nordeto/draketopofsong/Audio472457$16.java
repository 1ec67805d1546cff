package com.nordeto.draketopofsong;

/**
 * Callback bound to one AudioItem. Loaded track data is handed back to the outer Audio472457
 * together with that item.
 */
final class Audio472457$16 implements TrackResolver.Listener {

    final AudioItem item;
    final Audio472457 outer;

    Audio472457$16(Audio472457 audio, AudioItem item1) {
        this.outer = audio;
        this.item = item1;
    }

    @Override
    public final void onResolved(TrackData trackData) {
        Audio472457.access$3300(this.outer, this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // the message is kept only for error codes -1 and -3
        if(code == -1 || code == -3) {
            this.outer.errorMessage = message;
        }
    }
}
