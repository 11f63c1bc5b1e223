/*
 * Drives the playlist service under Robolectric by calling its onHandleIntent directly and
 * checking the local broadcasts it sends, which a receiver registered in setUp collects and
 * broadcasts() reads back as one short string. Before each test, setUp clears the loaded playlist
 * and AudioService.playlist so no test sees another's result. Files live in the service's private
 * file directory, either written up front or made as named pipes so a test can hold a save or load
 * mid-transfer. The tests fix the saved format: a header of timestamp, id, name, current track,
 * repeat mode, shuffle mode and position, then one tab-separated line per track.
 */
package com.selmevia.dnbradio;

import static com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; appending FILENAME, STATUS, PLAYLIST_ID and so on gives the keys
     * the service reads and writes.
     */
    private static final String X = "com.selmevia.dnbradio.PlaylistManager.extra.";
    /**
     * Filled on the main looper as broadcasts are delivered, and emptied by broadcasts() after
     * each read.
     */
    private final List<Intent> received = new ArrayList<>();
    private Shoutcastradio_1627271821_48ff644601_PlaylistManager service;

    @Before
    public void setUp() {
        //statics outlive a test
        setLoadedPlaylist(null);
        // Loads and expands set AudioService.playlist to the loaded instance, and the tests check
        // it with assertSame, so it must start out null.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are collected, so anything else the service sends
        // never shows up in the results.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + action);
        }
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // create() runs onCreate only, so no intent reaches the service's own queue; each test
        // hands intents in by calling its methods.
        service = Robolectric.buildService(Shoutcastradio_1627271821_48ff644601_PlaylistManager.class).create().get();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The explicit class targets the service itself; CANCEL passes a null filename, which just
     * leaves the extra null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(getActionPrefix() + "action." + action).setClass(service, service.getClass()).putExtra(X + "FILENAME", filename);
    }

    //"ACTION:STATUS#ID ..."
    private String broadcasts() {
        // LocalBroadcastManager posts deliveries to the main looper, so received stays empty until
        // the looper is idled, even for broadcasts sent from another thread.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent intent : received) {
            // The greedy pattern keeps only the text after the last dot, so an action ending in
            // "broadcast.PLAYLIST_NOT_LOADED" with status STALE reads "PLAYLIST_NOT_LOADED:STALE".
            result.append(' ').append(intent.getAction().replaceAll(".*\\.", ""));
            if (intent.hasExtra(X + "STATUS")) {
                result.append(':').append(intent.getStringExtra(X + "STATUS"));
            }
            if (intent.hasExtra(X + "PLAYLIST_ID")) {
                result.append('#').append(intent.getStringExtra(X + "PLAYLIST_ID"));
            }
        }
        received.clear();
        // Trimming drops the space put before the first entry, and no broadcasts give an empty
        // string.
        return result.toString().trim();
    }

    private String handle(Intent intent) {
        // Runs on the test thread, so every broadcast the call sends is queued before broadcasts()
        // idles the looper.
        service.onHandleIntent(intent);
        return broadcasts();
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any file already there.
        try (OutputStream out = service.openFileOutput(filename, 0)) {
            out.write(text.getBytes());
        }
    }

    //whoever opens a named pipe waits for the other end
    private File fifo(String filename) throws Exception {
        File file = service.getFileStreamPath(filename);
        // Relies on the mkfifo command on the host and only waits for it to finish.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        return file;
    }

    /**
     * Fields are joined with single spaces, so an empty description shows as two spaces in a row.
     */
    private static String describe(Playlist playlist) {
        String result = playlist.id + " " + playlist.name + " " + playlist.currentTrack + " "
                + playlist.repeatMode + " " + playlist.shuffleMode + " " + playlist.playbackPosition;
        for (AudioItem track : playlist.tracks) {
            result += " | " + track.file + " " + track.title + " " + track.description + " " + track.trackType;
        }
        return result;
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        // A timestamp of now is well inside the 60000 ms max age; the second track has an empty
        // description.
        write("list", System.currentTimeMillis() + "\tid1\tMine\t1\t2\t3\t4500\nhttp://a/1\tOne\tFirst\tstream\nhttp://a/2\tTwo\t\tfile\n");

        assertEquals("PLAYLIST_LOADED#id1", handle(createLoadIntent(service, "list").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("id1 Mine 1 2 3 4500 | http://a/1 One First stream | http://a/2 Two  file", describe(getLoadedPlaylist()));
        // Loading also publishes the same instance to AudioService.
        assertSame(getLoadedPlaylist(), AudioService.playlist);
        assertFalse(isLoading(service));
    }

    @Test
    public void expandBuildsTheTracksKeepsThePlaybackStateAndSaves() {
        // Starts with no tracks; the current track and position set here must survive the expand.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("stations", "Stations");
        empty.currentTrack = 2;
        empty.playbackPosition = 700L;
        setLoadedPlaylist(empty.build());
        // Passed as _RES_ID extras and also read here, so the expected text comes from the same
        // four arrays, taken as equal in length.
        int[] ids = {R.array.station_files, R.array.station_titles, R.array.station_descriptions, R.array.station_track_types};
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[][] arrays = new String[4][];
        Intent expand = intent("EXPAND", "stations").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (int k = 0; k < 4; k++) {
            expand.putExtra(X + keys[k] + "_RES_ID", ids[k]);
            arrays[k] = service.getResources().getStringArray(ids[k]);
        }
        // Repeat and shuffle modes are expected to stay at their defaults of 0.
        String expected = "stations Stations 2 0 0 700";
        for (int i = 0; i < arrays[0].length; i++) {
            expected += " | " + arrays[0][i] + " " + arrays[1][i] + " " + arrays[2][i] + " " + arrays[3][i];
        }

        assertEquals("PLAYLIST_EXPANDED#stations PLAYLIST_SAVED", handle(expand));
        assertEquals(expected, describe(getLoadedPlaylist()));
        assertSame(getLoadedPlaylist(), AudioService.playlist);
        setLoadedPlaylist(null);
        // With the in-memory playlist cleared, loading the file the expand saved, with no max-age
        // extra, must give back the same playlist.
        assertEquals("PLAYLIST_LOADED#stations", handle(createLoadIntent(service, "stations")));
        assertEquals(expected, describe(getLoadedPlaylist()));
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        setLoadedPlaylist(new Playlist.PlaylistExpander("id4", "Mine")
                .addTracks(new String[] {"http://b/1"}, new String[] {"B"}, new String[] {"Bee"}, new String[] {"stream"}).build());
        File file = fifo("mine");
        // Opening the pipe for writing blocks, so the save runs on its own thread.
        Thread save = new Thread(() -> service.onHandleIntent(intent("SAVE", "mine")));
        save.start();
        // Polls for up to 500 × 10 ms, that is five seconds.
        for (int i = 0; i < 500 && isSaving(service) == false; i++) {
            Thread.sleep(10);
        }
        //it waits for a reader
        assertTrue(isSaving(service));
        // Opening the read end lets the save's writer go on; readAllBytes returns once it closes.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Only the end is compared because the header begins with the save time; the 0s are
            // the default track, modes and position.
            assertTrue(new String(in.readAllBytes()).endsWith("\tid4\tMine\t0\t0\t0\t0\nhttp://b/1\tB\tBee\tstream\n"));
        }
        // Joining first makes sure the PLAYLIST_SAVED broadcast is already queued.
        save.join();

        assertEquals("PLAYLIST_SAVED", broadcasts());
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        File file = fifo("slow");
        Thread load = new Thread(() -> service.onHandleIntent(createLoadIntent(service, "slow")));
        load.start();
        // Opening the write end releases the load blocked on opening the pipe for reading.
        try (OutputStream out = new FileOutputStream(file)) {
            //the load is reading
            assertTrue(isLoading(service));
            // Given to onStartCommand, not queued behind the load, and expected to end the running
            // load.
            service.onStartCommand(intent("CANCEL", null), 0, 2);
            // A valid, fresh header is written after the cancel, so the result shows the cancel
            // wins over good data.
            out.write((System.currentTimeMillis() + "\tid5\tSlow\t0\t0\t0\t0\n").getBytes());
        }
        load.join();

        assertEquals("ERROR:CANCELLED_LOADING", broadcasts());
        assertNull(getLoadedPlaylist());
        //a later expand on the cancelled instance ends in that alone
        setLoadedPlaylist(new Playlist.PlaylistExpander("id6", "Six").build());
        // The id in the result is the loaded playlist's, not taken from the filename.
        assertEquals("ERROR:CANCELLED_EXPANDING#id6", handle(intent("EXPAND", "x")));
    }

    @Test
    public void errorsEndInTheirStatus() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", handle(createLoadIntent(service, "none")));
        // A timestamp of 1000 ms after the epoch is far older than the 60000 ms max age.
        write("old", "1000\tid\tOld\t0\t0\t0\t0\n");
        assertEquals("PLAYLIST_NOT_LOADED:STALE", handle(createLoadIntent(service, "old").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
        assertNull(AudioService.playlist);

        // No playlist is loaded and no resource ids are given, so both the expand and the save
        // fail.
        assertEquals("ERROR:ERROR_EXPANDING", handle(intent("EXPAND", "x")));
        assertEquals("ERROR:ERROR_SAVING", handle(intent("SAVE", "x")));
        // Each failed operation still clears its busy flag.
        assertFalse(isLoading(service) || isSaving(service) || isExpanding(service));
    }
}
