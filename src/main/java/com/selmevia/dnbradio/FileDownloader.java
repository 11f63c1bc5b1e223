/*
 * Each start intent becomes a task on one worker thread, so downloads run one after another in
 * arrival order. A task skips an existing file unless OVERWRITE is set. Otherwise it connects and
 * rejects HTTP errors and listed MIME types, then streams to TO_PATH with throttled PROGRESS
 * broadcasts. It ends with DOWNLOADED, CANCELLED or ERROR. onDestroy flips the shared cancelled
 * flag, which the copy loop polls between reads.
 */
package com.selmevia.dnbradio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP to TO_PATH, one request at a time on a worker thread, and broadcasts
 * each step with the request's own extras. A failed or cancelled request leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * A single thread means no two requests write at once, even when they share a TO_PATH.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    //set in onDestroy: the running download stops and the queued ones end at once
    private volatile boolean cancelled;
    /**
     * Android calls onCreate before any onStartCommand, so a task always finds this set.
     */
    private LocalBroadcastManager localBroadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                //requests run in order, so the last one stops the service
                stopSelf(startId);
            }
        });
        // The system does not recreate the service with a null intent after killing it; requests
        // not yet run are lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // shutdown accepts no new tasks and does not interrupt the running one; the cancelled flag
        // is what stops its copy loop.
        worker.shutdown();
        super.onDestroy();
    }

    private Intent broadcast(String name, Intent request) {
        // Every request extra is copied, so a receiver can match a broadcast to its request, for
        // instance by FROM_URI or TO_PATH.
        return new Intent("com.selmevia.dnbradio.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra("com.selmevia.dnbradio.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done, and no connection is made.
        if (request.getBooleanExtra("com.selmevia.dnbradio.extra.OVERWRITE", false) == false && file.exists()) {
            localBroadcaster.sendBroadcast(broadcast("DOWNLOADED", request));
            return;
        }
        String error = null;
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; getResponseCode below sends the request and
            // throws an IOException on network failure.
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.selmevia.dnbradio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type before ";" is compared, case sensitively: "audio/mpeg;
            // charset=x" matches a listed "audio/mpeg".
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.selmevia.dnbradio.extra.UNACCEPTABLE_MIME_TYPES");
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                error = "Unacceptable type " + type;
            } else {
                localBroadcaster.sendBroadcast(broadcast("DOWNLOADING", request));
                // -1 when the server sends no length, or one too large for an int; TOTAL_BYTES
                // then carries -1.
                long total = connection.getContentLength();
                long bytes = 0;
                // Starting at 0 makes the first chunk always report; chunks written at 0, 200 and
                // 600 ms report at 0 and 600 ms.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                // Creates or truncates the file; a missing parent directory throws
                // FileNotFoundException, which ends as ERROR.
                OutputStream out = new FileOutputStream(file);
                try {
                    // cancelled is checked before each read, so a cancel takes effect after at
                    // most one more 8192-byte buffer; read returns -1 at the end of the stream.
                    for (int n; cancelled == false && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        //at most two progress updates a second
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            localBroadcaster.sendBroadcast(broadcast("PROGRESS", request)
                                    .putExtra("com.selmevia.dnbradio.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.selmevia.dnbradio.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    // The finally closes both streams even when a read or write throws; the
                    // exception then reaches the outer catch.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // The message is the exception's class and text, sent as ERROR_MESSAGE.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // cancelled is checked again, so a cancel during the last read still gives CANCELLED even
        // if every byte arrived.
        if (error == null && cancelled == false) {
            localBroadcaster.sendBroadcast(broadcast("DOWNLOADED", request));
        } else {
            // Removes whatever is at TO_PATH, including a file older than this request: an
            // OVERWRITE request that got HTTP 404 leaves no file.
            file.delete();
            localBroadcaster.sendBroadcast(cancelled ? broadcast("CANCELLED", request)
                    : broadcast("ERROR", request).putExtra("com.selmevia.dnbradio.extra.ERROR_MESSAGE", error));
        }
    }
}
