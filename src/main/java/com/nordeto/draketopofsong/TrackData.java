/*
 * Immutable URI and local-path pair that AudioService.play passes to the player.
 */
package com.nordeto.draketopofsong;

/**
 * A track brought into the audio cache: its URI and the local file that holds it.
 */
final class TrackData {
    final String uri;
    final String path;

    TrackData(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
