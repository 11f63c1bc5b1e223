/*
 * Shares the latest playlist across threads through one volatile static field; both callbacks
 * replace it outright, so whichever runs last wins.
 */
package com.selmevia.dnbradio;

/**
 * Keeps the playlist to play. The PlaylistManager hands it over when it loads or expands one.
 */
public class AudioService {
    //written on the PlaylistManager's worker thread
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
