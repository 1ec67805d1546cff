package com.nordeto.draketopofsong;

/**
 * The player. It follows the playlist that a playlist service last loaded.
 */
public class AudioService {

    /** The playlist the player follows; set by the playlist services' worker threads. */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** An expanded playlist replaces the one it was made from, so the player lets go of that one. */
    static void onPlaylistExpanded(Playlist unexpanded) {
        if (playlist == unexpanded) {
            playlist = null;
        }
    }
}
