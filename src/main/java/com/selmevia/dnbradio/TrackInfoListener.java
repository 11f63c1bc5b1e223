/*
 * Implemented by ShowTrackInfo, which fills the activity's track fields from it.
 */
package com.selmevia.dnbradio;

/**
 * Told the track info that a metadata request found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
