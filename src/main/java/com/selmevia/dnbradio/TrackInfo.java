/*
 * Holds one track's artist, title and album, parsed from a stream title. Only the first separator
 * counts, so "A - B - C" yields artist "A" and title "B - C".
 */
package com.selmevia.dnbradio;

/**
 * Artist, title and album of the track a station is playing.
 */
class TrackInfo {
    final String artist;
    final String title;
    final String album;

    /**
     * Splits a stream title "Artist - Title" at its first " - "; without one, all of it is the
     * title and the artist is empty.
     */
    TrackInfo(String streamTitle, String album) {
        int separator = streamTitle.indexOf(" - ");

        this.artist = separator < 0 ? "" : streamTitle.substring(0, separator);
        this.title = streamTitle.substring(separator < 0 ? 0 : separator + 3);
        this.album = album;
    }
}
