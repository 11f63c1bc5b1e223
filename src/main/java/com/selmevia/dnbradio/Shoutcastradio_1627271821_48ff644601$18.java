package com.selmevia.dnbradio;

import android.widget.Toast;

final class Shoutcastradio_1627271821_48ff644601$18 implements Runnable {
    final Shoutcastradio_1627271821_48ff644601 owner;

    Shoutcastradio_1627271821_48ff644601$18(Shoutcastradio_1627271821_48ff644601 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
