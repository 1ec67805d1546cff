package com.nordeto.draketopofsong;

/**
 * Receives the tags of a track, on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param trackInfo The track info, or null if the file has no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
