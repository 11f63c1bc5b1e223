package com.selmevia.dnbradio;

final class Shoutcastradio_1627271821_48ff644601$17 implements Runnable {
    final Shoutcastradio_1627271821_48ff644601 owner;
    final AudioItem item;

    Shoutcastradio_1627271821_48ff644601$17(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the now-playing fields from the item alone, leaving every track field empty.
        // As in the listener version, refreshNowPlaying runs after the fields change.
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoRequest();
        this.owner.itemTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackTitle = "";
        this.owner.trackAlbum = "";
        this.owner.trackComment = "";
        this.owner.itemDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoReady = true;
        this.owner.refreshNowPlaying();
        this.owner.showDialog(2);
    }
}
