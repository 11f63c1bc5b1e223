/*
 * Handles one intent at a time on the IntentService worker. A MERGE_AND_DELETE request whose file
 * AudioCacheService marked with a "notfound_" preference skips reading. Otherwise the file is
 * parsed through AudioCacheMap.read and the map is registered with AudioCacheService. Each intent
 * ends with one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and which
 * carries the request's extras back to the caller.
 */
package com.selmevia.dnbradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under FILENAME. A merge
 * load of a file that AudioCacheService recorded as not found answers FILE_NOT_FOUND at once.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
        String result = "LOADED";
        if (intent.getBooleanExtra("com.selmevia.dnbradio.extra.MERGE_AND_DELETE", false)
                && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + fileName, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            // try-with-resources closes the stream on every path; a missing file is reported as
            // FILE_NOT_FOUND, not ERROR.
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cacheMap.read(in);
                // Registered only after a complete read, so a half-parsed map never reaches
                // AudioCacheService.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                // The RuntimeException branch covers malformed lines, for which read throws
                // unchecked exceptions.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selmevia.dnbradio.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
