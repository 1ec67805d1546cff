/*
 * Immutable tag values as MediaMetadataRetriever extracted them; any field may be null, and year
 * stays a string as read.
 */
package com.nordeto.draketopofsong;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String title, String artist, String album, String genre, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
