/*
 * Handles one request per intent on the IntentService worker, in the foreground under notification
 * id 2, apart from AudioCacheSaver's 1. It takes the map registered with AudioCacheService, or
 * reads a fresh one from the private file, or starts empty. It marks KEY as downloaded and pinned
 * with PATH's last name as its file name and writes the whole map back to the same file. SAVED or
 * ERROR is broadcast with the request's extras.
 */
package com.selmevia.dnbradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the map AUDIO_CACHE_FILENAME (the registered
 * one, else the one in its file) and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //started with startForegroundService
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selmevia.dnbradio.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // This map is not registered, so its changes reach only the file.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.read(in);
                } catch (FileNotFoundException e) {
                    //no file yet: it starts with this item
                }
            }
            // Only the last name of PATH is stored: ".../DnbRadio/cache/abcd_t.mp3" gives
            // "abcd_t.mp3", and getPath rebuilds the full path from the map's own directory. A
            // missing PATH makes File throw NullPointerException, reported as ERROR.
            cacheMap.setFileName(key, new File(intent.getStringExtra("com.selmevia.dnbradio.extra.PATH")).getName());
            // Pinned, so trim never drops this item or deletes its file.
            cacheMap.setPinned(key, true);
            // Set last, so a listener on a registered map already sees the file name and pin; the
            // first setter also creates the item if absent.
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
        } catch (IOException | RuntimeException e) {
            // Covers I/O failures as well as malformed lines in the read file.
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selmevia.dnbradio.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
