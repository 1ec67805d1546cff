/*
 * Immutable track record that a Playlist serializes along with itself.
 */
package com.nordeto.draketopofsong;

import java.io.Serializable;

/**
 * One track of a playlist: its title, the path or URL of its audio, a description and its type.
 */
final class AudioItem implements Serializable {
    /**
     * Fixed, so saved playlist files keep deserializing as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
