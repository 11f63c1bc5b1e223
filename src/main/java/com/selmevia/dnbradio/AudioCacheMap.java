/*
 * Items are created on first write through item() and never by the getters, which answer "", false
 * or CacheItem.empty() for an unknown uri. Adding an item can push the map past capacity and
 * trigger trim. trim hands each dropped file's path to AsyncFileDeleter and later reports the
 * outcome through deleteCallback on the main thread. setStatus and updateItem are the only calls
 * that notify cacheListener.
 */
package com.selmevia.dnbradio;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by uri. Past its capacity it drops unpinned items and deletes their files.
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read it as plain text, one item
 * a line: uri, file name, status, pinned, priority and play count, tab-separated.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String uri, String path, boolean success);
    }

    //stands for no map; AudioCacheService replaces it with a map of its own
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Package-visible and not final, so the owner can attach or replace it after construction;
     * only setStatus and updateItem use it.
     */
    CacheListener cacheListener;
    DeleteCallback deleteCallback;
    /**
     * trim works against this size. With capacity 0, a lone item survives only because trim spares
     * the uri just added.
     */
    private final int capacity;
    //concurrent, as AudioCacheSaver writes the map on its own thread
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    //adds the other map's items that this one lacks
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            // On a uri present in both maps, this map's item wins; taken items are the same
            // CacheItem objects, so a later change through either map shows in both.
            items.putIfAbsent(item.uri, item);
        }
        // An empty keep leaves every unpinned item open to dropping.
        trim("");
    }

    String getDirectory() {
        // Only builds the path; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "DnbRadio/cache").getPath();
    }

    String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // "" stands both for no item and for an item without a file yet.
        return item != null ? item.fileName : "";
    }

    String getPath(String uri) {
        String fileName = getFileName(uri);
        // A file name "1a2b_t.mp3" gives the cache directory plus "/1a2b_t.mp3"; "" when there is
        // no name, which trim relies on to skip deleting.
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    //a name safe for the file system, the same for the same uri
    String generateFileName(String uri) {
        // Only the last path segment is kept, and characters other than letters, digits, "_", "."
        // and "-" become "_", so ".../a b.mp3" ends in "a_b.mp3". The hex hash tells apart uris
        // with the same last segment; toHexString treats a negative hash as unsigned, so it never
        // carries a minus sign.
        return Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    }

    void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A file name alone is not enough: QUEUED, DOWNLOADING, CANCELLED and ERROR items count as
        // not cached.
        return item != null && item.fileName.length() > 0 && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY);
    }

    boolean contains(String uri) {
        return items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null; the empty item has uri "" and default fields and is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    void updateItem(String uri, int playCount, CacheItem.CacheStatus status) {
        item(uri).playCount = playCount;
        // The play count is set before the status, so a listener told of the change already sees
        // the new count.
        setStatus(uri, status);
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        // The listener runs synchronously on the thread that changed the status.
        if (cacheListener != null) {
            cacheListener.onStatusChanged(uri, status);
        }
    }

    //the item of the uri, added when absent
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            // Put before trimming so the size check counts the new item, and the uri is passed as
            // keep so trim cannot drop the item this call is about to return.
            items.put(uri, item);
            trim(uri);
        }
        return item;
    }

    //while past the capacity, drops the unpinned item of lowest priority, then fewest plays, other than keep
    private void trim(String keep) {
        // The scan uses strict comparisons, so on a full tie the first item in iteration order
        // stays chosen. With capacity 2 holding a (priority 1, 0 plays) and b (priority 0, 3
        // plays), adding c makes three items; c is kept, and b, with the lower priority, is
        // dropped.
        while (items.size() > capacity) {
            CacheItem drop = null;
            for (CacheItem item : items.values()) {
                if (item.pinned == false && item.uri.equals(keep) == false && (drop == null || item.priority < drop.priority
                        || (item.priority == drop.priority && item.playCount < drop.playCount))) {
                    drop = item;
                }
            }
            // Every remaining item is pinned or kept, so the map stays above capacity.
            if (drop == null) {
                return;
            }
            final String uri = drop.uri;
            final String path = getPath(uri);
            // Removed before deletion starts, so the uri is gone from the map even if deleting its
            // file fails.
            items.remove(uri);
            // An item without a file name needs no deletion and gets no callback.
            if (path.length() > 0) {
                // deleteCallback is read when the deletion finishes, not now, so a callback
                // attached in between is the one told.
                new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleted(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    void write(OutputStream out) throws IOException {
        // The writer is only flushed, never closed, so the caller's stream stays open and the
        // caller closes it.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (CacheItem item : items.values()) {
            // read splits on tabs and lines on newlines, so uri and file name must contain
            // neither.
            writer.write(item.uri + "\t" + item.fileName + "\t" + item.status + "\t" + item.pinned + "\t" + item.priority + "\t" + item.playCount + "\n");
        }
        writer.flush();
    }

    //adds the items that write wrote; a malformed line throws a RuntimeException
    void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            // An empty file name is an inner field, which split keeps, so it reads back as "".
            String[] fields = line.split("\t");
            CacheItem item = new CacheItem(fields[0]);
            item.fileName = fields[1];
            item.status = CacheItem.CacheStatus.valueOf(fields[2]);
            item.pinned = Boolean.parseBoolean(fields[3]);
            item.priority = Integer.parseInt(fields[4]);
            item.playCount = Integer.parseInt(fields[5]);
            // A line replaces an item already stored under the same uri, and nothing is trimmed,
            // so a read can leave the map above capacity until an item is next added.
            items.put(item.uri, item);
        }
    }
}
