package com.selmevia.dnbradio;

final class Shoutcastradio_1627271821_48ff644601$16 implements TrackInfoListener {
    final Shoutcastradio_1627271821_48ff644601 owner;
    final AudioItem item;

    Shoutcastradio_1627271821_48ff644601$16(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo clears artist, title and album to empty strings, so values from an
        // earlier track are not shown.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoRequest();
        this.owner.itemTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackTitle = trackInfo.title;
            this.owner.trackAlbum = trackInfo.album;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackTitle = "";
            this.owner.trackAlbum = "";
        }
        this.owner.trackComment = "";
        this.owner.itemDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before refreshNowPlaying and showDialog(2), so both see the new fields.
        this.owner.trackInfoReady = true;
        this.owner.refreshNowPlaying();
        this.owner.showDialog(2);
    }
}
