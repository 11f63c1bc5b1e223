/*
 * Receives the broadcasts aimed at it and handles each by doing nothing.
 */
package com.selmevia.dnbradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
