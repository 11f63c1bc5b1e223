/*
 * Built once by MetadataRequest.run and handed to Listener.onResult; neither field changes
 * afterwards.
 */
package com.selmevia.dnbradio;

/**
 * What a Shoutcast stream told about itself: its StreamTitle (empty when it sends no metadata) and
 * its icy-name (null when it sends none).
 */
class MetadataResult {
    final String streamTitle;
    final String stationName;

    MetadataResult(String streamTitle, String stationName) {
        this.streamTitle = streamTitle;
        this.stationName = stationName;
    }
}
