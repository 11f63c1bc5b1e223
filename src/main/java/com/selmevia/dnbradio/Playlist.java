/*
 * A Playlist comes either from a PlaylistLoader after load or from a PlaylistExpander, both
 * through the private constructor. A PlaylistLoader given a Playlist writes that playlist out
 * instead. Both helpers expose a volatile state that another thread may read or set to CANCELLED.
 * Cancelling stops tracks from being added, yet a Playlist can still be built from the tracks read
 * so far.
 */
package com.selmevia.dnbradio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its playback state. Saved in the app's private files as one header
 * line (timestamp, id, name, current track, repeat mode, shuffle mode, playback position) and one
 * line per track (file, title, description, track type), the fields separated by tabs.
 */
public class Playlist {
    String id;
    String name;
    int currentTrack;
    int repeatMode;
    int shuffleMode;
    long playbackPosition;
    /**
     * The reference is final but the list is a mutable ArrayList.
     */
    final List<AudioItem> tracks;

    private Playlist(String id, String name, int currentTrack, int repeatMode, int shuffleMode, long playbackPosition, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.currentTrack = currentTrack;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
        this.playbackPosition = playbackPosition;
        // A copy, so tracks a loader or expander adds later do not reach this playlist.
        this.tracks = new ArrayList<>(tracks);
    }

    //context and flags are not used
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Reads the loader's private fields, which the nesting allows; before a load they are null
        // id and name, zeros and no tracks.
        this(loader.id, loader.name, loader.currentTrack, loader.repeatMode, loader.shuffleMode, loader.playbackPosition, loader.tracks);
    }

    /**
     * Reads a playlist from a private file, or writes one. Another thread cancels a load by setting
     * state to CANCELLED; the load stops at the next line. A save is not cancelled.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the load loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The header's first field after a load, or the time of the last save.
         */
        long timestamp;

        private String id;
        private String name;
        private int currentTrack;
        private int repeatMode;
        private int shuffleMode;
        private long playbackPosition;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set only by the one-argument constructor; save needs it and load ignores it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        //throws FileNotFoundException when there is no such file, IOException when it is unreadable
        void load(Context context, String name) throws IOException {
            // Only PENDING becomes RUNNING: a loader cancelled before starting still reads the
            // header, then the loop stops at once and the state stays CANCELLED.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                // An empty file makes readLine return null, so split throws and the file counts as
                // unreadable. A limit of -1 keeps trailing empty fields, so "a\t\t" gives three
                // fields.
                String[] fields = reader.readLine().split("\t", -1);
                String line;

                // A missing field or bad number throws a RuntimeException, which is turned into
                // the IOException below.
                timestamp = Long.parseLong(fields[0]);
                id = fields[1];
                this.name = fields[2];
                currentTrack = Integer.parseInt(fields[3]);
                repeatMode = Integer.parseInt(fields[4]);
                shuffleMode = Integer.parseInt(fields[5]);
                playbackPosition = Long.parseLong(fields[6]);
                // Cancel is checked before each track line, so at most the line in hand is still
                // added.
                while (isCancelled() == false && (line = reader.readLine()) != null) {
                    fields = line.split("\t", -1);
                    // Tracks append to the loader's list, so a second load with the same loader
                    // adds them again.
                    tracks.add(new AudioItem(fields[0], fields[1], fields[2], fields[3]));
                }
            } catch (FileNotFoundException e) {
                // Rethrown unchanged, so callers can tell a missing playlist from a broken one.
                state = LoadState.FAILED;
                throw e;
            } catch (IOException | RuntimeException e) {
                state = LoadState.FAILED;
                // name here is the file name parameter, which hides the field, not the playlist
                // name read from the header.
                throw new IOException("unreadable playlist " + name, e);
            }
            // A cancelled load stays CANCELLED even if it read every line.
            if (isCancelled() == false) {
                state = LoadState.DONE;
            }
        }

        void save(Context context, String name) throws IOException {
            // Set to RUNNING whatever the earlier state, even CANCELLED.
            state = LoadState.RUNNING;
            // Taken before writing and stored as the header's first field, so a later load reads
            // back this time.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces the file's earlier content.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                // Fields are written raw, so a tab or newline in a name or track field would shift
                // columns on load.
                writer.write(timestamp + "\t" + playlist.id + "\t" + playlist.name + "\t" + playlist.currentTrack + "\t"
                        + playlist.repeatMode + "\t" + playlist.shuffleMode + "\t" + playlist.playbackPosition + "\n");
                for (AudioItem track : playlist.tracks) {
                    writer.write(track.file + "\t" + track.title + "\t" + track.description + "\t" + track.trackType + "\n");
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Reached only after the writer closed without error.
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist from arrays of track fields; cancel() stops adding tracks.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set by the caller before build; they go into the Playlist unchanged.
         */
        public int currentTrack;
        public int repeatMode;
        public int shuffleMode;
        public long playbackPosition;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        //the four arrays are read by the same index
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING, so a cancelled expander stays cancelled.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // files sets the count: the other arrays must be at least as long, and their extra
            // entries are ignored.
            for (int i = 0; i < files.length && isCancelled() == false; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this for chaining: addTracks(...).addTracks(...).build().
            return this;
        }

        public Playlist build() {
            // build does not check for cancellation: a cancelled expander still builds with the
            // tracks added before the cancel, and each call returns a playlist with its own copy.
            if (isCancelled() == false) {
                state = ExpandState.DONE;
            }
            return new Playlist(id, name, currentTrack, repeatMode, shuffleMode, playbackPosition, tracks);
        }

        public void cancel() {
            // Only sets the flag; addTracks sees it before its next track.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
