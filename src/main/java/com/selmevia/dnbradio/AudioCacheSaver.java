/*
 * Runs on the IntentService worker while in the foreground under notification id 1 on channel
 * "audio_cache". It writes the map that AudioCacheService registered under the requested name to
 * the private file of that name. Then it leaves the foreground and broadcasts SAVED or ERROR with
 * the request's extras.
 */
package com.selmevia.dnbradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

//writes the map registered under FILENAME to the app's private file FILENAME
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //started with startForegroundService
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
        // Only maps registered with AudioCacheService can be saved; the result depends on what was
        // registered before this intent ran.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        // No file is opened in this case, so an earlier file stays untouched.
        if (cacheMap == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's earlier content; try-with-resources closes the
            // stream, which write itself does not.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The notification is removed before the result broadcast goes out.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selmevia.dnbradio.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
