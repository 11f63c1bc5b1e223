/*
 * run blocks on one connection, kept in a volatile field so cancel on another thread can close it.
 * It reads the headers and, when the stream offers metadata, skips one interval of audio and
 * decodes the first metadata block. The outcome is chosen only after the connection is closed, and
 * cancellation overrides both errors and results.
 */
package com.selmevia.dnbradio;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a Shoutcast stream for its ICY metadata: sends "Icy-MetaData: 1", skips icy-metaint bytes
 * of audio and reads StreamTitle from the metadata block that follows, and the station's name from
 * icy-name. Blocks, so it runs on a thread of its own. It ends with exactly one call to its
 * listener: onResult, or onError with -1 (connection or I/O failure), -2 (cancelled) or -3 (the
 * answer is not an audio stream).
 */
class MetadataRequest implements Runnable {
    interface Listener {
        void onResult(MetadataResult result);

        void onError(String message, int code);
    }

    private final String uri;
    private final Listener listener;
    /**
     * Volatile, so run sees a cancel made on another thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Written by run and read by cancel; a cancel before the connection exists only sets the flag,
     * and run still connects and reads before reporting -2.
     */
    private volatile HttpURLConnection connection;

    MetadataRequest(String uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * Callable from any thread; closing the connection ends a read that is waiting.
     */
    void cancel() {
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void run() {
        String streamTitle = "";
        String stationName = null;
        String error = null;
        int code = 0;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Request properties must be set before the request is sent, which happens at the
            // first header access below.
            connection.setRequestProperty("Icy-MetaData", "1");

            String type = connection.getContentType();

            // A 200 with "audio/mpeg" passes; any other status or a non-audio type such as
            // "text/html" gives -3. An unreachable host throws from getResponseCode and gives -1.
            if (connection.getResponseCode() != 200 || type == null || type.startsWith("audio/") == false) {
                error = "Not an audio stream: " + uri;
                code = -3;
            } else {
                // Null when the header is absent, and passed on as null.
                stationName = connection.getHeaderField("icy-name");

                // Without icy-metaint the stream sends no metadata, and the title stays empty.
                int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);

                if (metaInterval > 0) {
                    DataInputStream in = new DataInputStream(connection.getInputStream());

                    // With icy-metaint 16000, 16000 audio bytes are read and dropped before the
                    // length byte; a stream that ends early throws EOFException, reported as -1.
                    in.readFully(new byte[metaInterval]);
                    // The block's length byte counts 16-byte units; the text is padded with zeros.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    // A length byte of 3 gives a 48-byte block; a length byte of 0 gives an empty
                    // block and no title.
                    in.readFully(block);

                    // The zero padding stays in the string but lies after the title's closing
                    // quote, so it never reaches the title.
                    String metadata = new String(block, "UTF-8");
                    int start = metadata.indexOf("StreamTitle='");

                    if (start >= 0) {
                        start += "StreamTitle='".length();
                        // The title ends at the first "';" after it: "StreamTitle='Artist -
                        // Track';StreamUrl='';" gives "Artist - Track".
                        streamTitle = metadata.substring(start, metadata.indexOf("';", start));
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
            code = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A cancel that made a read fail reports -2 rather than -1, and a cancel after a complete
        // read drops the result.
        if (cancelled) {
            listener.onError("Cancelled", -2);
        } else if (error != null) {
            listener.onError(error, code);
        } else {
            listener.onResult(new MetadataResult(streamTitle, stationName));
        }
    }
}
