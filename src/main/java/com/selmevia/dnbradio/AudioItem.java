/*
 * Immutable after construction; Playlist reads and writes the four fields in this order, one track
 * a line, separated by tabs.
 */
package com.selmevia.dnbradio;

/**
 * One track of a playlist: the uri of its file or stream, its title, description and track type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
