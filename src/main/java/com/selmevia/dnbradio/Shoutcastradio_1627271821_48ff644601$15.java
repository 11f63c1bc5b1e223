package com.selmevia.dnbradio;

final class Shoutcastradio_1627271821_48ff644601$15 implements MetadataRequest.Listener {
    final Shoutcastradio_1627271821_48ff644601 owner;
    final AudioItem item;

    Shoutcastradio_1627271821_48ff644601$15(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MetadataResult result) {
        this.owner.onMetadataResult(this.item, result);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 are recorded on the owner; other errors are dropped.
        if (i == -3 || i == -1) {
            this.owner.metadataError = str;
        }
    }
}
