/*
 * Serializable playlist model, plus the two workers that produce one. PlaylistLoader reads a saved
 * file in two calls, load for the version and save time and then readPlaylist for the object, or
 * writes one with save. PlaylistExpander builds a playlist from four parallel arrays, and build
 * hands out a plain Playlist copy. Both keep a volatile state that another thread may set to
 * CANCELLED and that their own state changes never overwrite.
 */
package com.nordeto.draketopofsong;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id, title, tracks and the header fields that the playlist services copy into an
 * expanded playlist.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String title;
    /**
     * Final list, so copies fill it with addAll rather than replacing it.
     */
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    String description;
    String category;
    String artwork;
    int options;
    int position;
    int shuffleMode;
    int selection;
    int repeatMode;
    int sortOrder;
    int trackLimit;
    String creator;
    String info;
    String annotation;
    String image;
    String author;
    int version;
    long timestamp;
    int flags;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies the header and the track references into a new plain Playlist; the AudioItem objects
     * are shared, not duplicated.
     */
    private Playlist(Playlist source) {
        this(source.id, source.title);
        tracks.addAll(source.tracks);
        description = source.description;
        category = source.category;
        artwork = source.artwork;
        options = source.options;
        position = source.position;
        shuffleMode = source.shuffleMode;
        selection = source.selection;
        repeatMode = source.repeatMode;
        sortOrder = source.sortOrder;
        trackLimit = source.trackLimit;
        creator = source.creator;
        info = source.info;
        annotation = source.annotation;
        image = source.image;
        author = source.author;
        version = source.version;
        timestamp = source.timestamp;
        flags = source.flags;
    }

    /**
     * Reads a playlist file from the app's private files in two steps, the header with the time
     * the file was saved and then the playlist, or writes one. The file holds the format version,
     * the save time and the serialized playlist.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written first in every file; load rejects any other value.
         */
        private static final int FORMAT_VERSION = 1;

        /** Set to CANCELLED by the service's main thread while the worker thread loads. */
        volatile LoaderState state = LoaderState.PENDING;
        /** The time the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        private String filename;

        PlaylistLoader() {
        }

        /**
         * Loader for save, holding the playlist to write.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header. A file of another format version leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A FileNotFoundException from openFileInput propagates and leaves the state RUNNING.
            setState(LoaderState.RUNNING);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // On a version mismatch the state becomes FAILED and filename stays unset, so
                // readPlaylist must not follow.
                if (in.readInt() != FORMAT_VERSION) {
                    setState(LoaderState.FAILED);
                    return;
                }
                timestamp = in.readLong();
                // Stored only after the header reads cleanly; readPlaylist reopens this file.
                this.filename = filename;
            }
        }

        /** Reads the playlist of the file whose header load read. */
        Playlist readPlaylist(Context context) throws IOException {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The header values are skipped here because load has already kept them.
                in.readInt();
                in.readLong();
                // A stored object of another class surfaces as ClassCastException and is rethrown
                // as IOException, as an unknown class is.
                playlist = (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException(e);
            }
            // DONE is set only after a successful read, and a cancel that is already set stays.
            setState(LoaderState.DONE);
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The save time is taken once the file is open, and the loader's timestamp is
                // updated to it.
                timestamp = System.currentTimeMillis();
                out.writeInt(FORMAT_VERSION);
                out.writeLong(timestamp);
                out.writeObject(playlist);
            }
            setState(LoaderState.DONE);
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** A cancel from another thread is never overwritten. */
        private void setState(LoaderState next) {
            // Once CANCELLED, later RUNNING, DONE or FAILED are ignored, so the worker cannot undo
            // a cancel made during the load.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Builds a new playlist with the header fields set on it and one track per index of four arrays
     * of paths, titles, descriptions and types. It can be cancelled while it runs.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Uses the same state values as PlaylistLoader; cancel may set it from another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** Adds the tracks; arrays of different lengths leave the expander failed. */
        PlaylistExpander expand(String[] paths, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            // All four arrays must match paths in length; otherwise no track is added.
            if (titles.length != paths.length || descriptions.length != paths.length || types.length != paths.length) {
                setState(PlaylistLoader.LoaderState.FAILED);
                return this;
            }
            // Checked at each index: with three paths and a cancel after the first, one track is
            // added and the state stays CANCELLED.
            for (int i = 0; i < paths.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], paths[i], descriptions[i], types[i]));
            }
            // Ignored once cancelled, so build then returns null.
            setState(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** The new playlist, or null when the expansion failed or was cancelled. */
        Playlist build() {
            // Copies into a plain Playlist, so the result carries no expander state; any state but
            // DONE gives null, PENDING included.
            return state == PlaylistLoader.LoaderState.DONE ? new Playlist(this) : null;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private void setState(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}
