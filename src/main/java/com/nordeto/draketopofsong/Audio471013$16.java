package com.nordeto.draketopofsong;

/**
 * Listener that hands a resolved track back to the activity it was built for.
 */
final class Audio471013$16 implements TrackResolver.Listener {

    final Audio471013 audio;
    final AudioItem item;

    Audio471013$16(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackData trackData) {
        Audio471013.access$3300(audio, item, trackData);
    }

    /**
     * Only error codes -3 and -1 keep the id in pendingTrackId. Any other error code is ignored.
     */
    @Override
    public final void onError(String id, int error) {
        switch (error) {
            case -3:
            case -1:
                audio.pendingTrackId = id;
                break;
            default:
                break;
        }
    }
}
