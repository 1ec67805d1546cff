/*
 * One-shot tag read owned by an AudioScreen. start either ends at once in noLocalCopy or starts a
 * thread that runs run, which extracts five tags and ends with the listener or with failed. Every
 * ending is posted to the main looper and runs only if the screen's trackInfoRequest field still
 * points at this request.
 */
package com.nordeto.draketopofsong;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever from its local copy on a worker thread, and ends
 * on the main thread in one of three: the listener with the tags (null when the file has none),
 * noLocalCopy when there is no local copy to read, failed when reading fails. Only the screen's
 * pending request ends; one the screen has let go of ends nowhere.
 */
final class TrackInfoRequest implements Runnable {

    private final AudioScreen screen;
    private final String localPath;
    private final TrackInfoListener listener;
    private final Runnable noLocalCopy;
    private final Runnable failed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackInfoRequest(AudioScreen screen, String localPath, TrackInfoListener listener, Runnable noLocalCopy, Runnable failed) {
        this.screen = screen;
        this.localPath = localPath;
        this.listener = listener;
        this.noLocalCopy = noLocalCopy;
        this.failed = failed;
    }

    void start() {
        if (localPath == null) {
            // Posted even here, so the check runs after requestTrackInfo has stored this request
            // in the screen's field.
            end(noLocalCopy);
        } else {
            new Thread(this, "TrackInfoRequest").start();
        }
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all five tags are missing; a single present tag gives a TrackInfo
            // with the other fields null.
            TrackInfo trackInfo = title == null && artist == null && album == null && genre == null && year == null
                    ? null : new TrackInfo(title, artist, album, genre, year);
            end(() -> listener.onTrackInfo(trackInfo));
        } catch (RuntimeException e) {
            end(failed);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }

    private void end(Runnable ending) {
        mainHandler.post(() -> {
            // The identity check reads the field on the main thread, where AudioScreen sets and
            // clears it.
            if (screen.trackInfoRequest == this) {
                ending.run();
            }
        });
    }
}
