/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. onHandleIntent picks a path by the intent's action, calls
 * loadPlaylist or savePlaylist, and keeps the current playlist in a static field: a load fills it,
 * an expand replaces it, and a save writes it out. Each status change is stored both in a field
 * and in shared preferences, so the static isLoading, isSaving and isExpanding checks can answer
 * from any context. A cancel intent is acted on in onStartCommand, ahead of the queue, and flags
 * the running loader and expander.
 */
package com.selmevia.dnbradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1627271821_48ff644601_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name, written
     * by saveStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on at
     * once instead of waiting behind the request being handled.
     */
    private static final String ACTION_LOAD = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through localBroadcaster; the ERROR broadcast carries EXTRA_STATUS
     * naming which failure or cancellation happened.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; their prefix differs from the action strings, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.selmevia.dnbradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selmevia.dnbradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.selmevia.dnbradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selmevia.dnbradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.selmevia.dnbradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selmevia.dnbradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selmevia.dnbradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selmevia.dnbradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selmevia.dnbradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getLoadedPlaylist; a load sets it, an expand replaces it with the expanded copy, and a save
     * writes it out.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * set it stays true for this instance, so later loads and expands it handles end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current loader and expander, held in fields so onStartCommand and onDestroy can cancel them
     * from another thread; each new load, save or expand replaces the matching one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcaster;

    /**
     * In-memory copy of the persisted status, read for the EXTRA_STATUS of broadcasts and by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1627271821_48ff644601_PlaylistManager() {
        super(Shoutcastradio_1627271821_48ff644601_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file that reads without
     * failure is accepted whatever its timestamp; without this extra onHandleIntent uses its
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Shoutcastradio_1627271821_48ff644601_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing, or hits an IOException. No
     * status is set here for a cancelled load; a FAILED one ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Reference time for the age check. For example, with the one-day default and a
            // timestamp two hours old, age is 7200000, within 86400000, so the playlist is FRESH;
            // a timestamp later than now gives a negative age and STALE.
            long lastLoaded = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled()) {
                if (playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long ageInMillisecs = lastLoaded - playlistLoader.timestamp;

                    if (maxAgeMillisecs <= 0L || (ageInMillisecs >= 0L && ageInMillisecs <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistLoader, this, (byte) 0);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is handed the playlist only on the FRESH path.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so catching it first is what yields
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Shared start of every action and broadcast string declared above, so a receiver can match
     * them all by this prefix.
     */
    public static String getActionPrefix() {
        return "com.selmevia.dnbradio.Shoutcastradio_1627271821_48ff644601.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success returns
     * early, so the error tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Held in the field while saving; onDestroy leaves it running because status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves the extra out.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together so the static readers see the same value the
     * service broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        if (prefs != null) {
            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns; it is only reached from the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it needs no reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving; an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to
        // save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Assume default value of UNKNOWN (i.e. current status not known).

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // A missing key leaves UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class goes through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save in progress is not cut off;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        // Shadows the static field, which is why that field is reached through the class name
        // below.
        Playlist loadedPlaylist = null;
        Playlist expandedPlaylist;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so an empty filename
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day.
                long maxLoadedAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxLoadedAgeMillisecs);

                    // A cancelled loader makes loadPlaylist return null without setting a status;
                    // this check turns that, or a cancel flagged on this instance, into
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    // On success the playlist becomes the shared one and its id goes out with the
                    // filename.
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Shoutcastradio_1627271821_48ff644601_PlaylistManager.loadedPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcaster.sendBroadcast(broadcastIntent);

                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Reached when the load was not cancelled but gave no playlist, so status is
                // STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist set it.
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcastIntent);
            } else {
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;
                Resources resources;
                String playlistId = null;
                boolean saveAfterExpand = false;

                // An expand starts from the shared playlist; with none loaded it ends as
                // ERROR_EXPANDING with a null id.
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    loadedPlaylist = Shoutcastradio_1627271821_48ff644601_PlaylistManager.loadedPlaylist;

                    if (loadedPlaylist != null) {
                        playlistId = loadedPlaylist.id;
                        // Each extra names a string-array resource; the four arrays go to
                        // addTracks together.
                        filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);

                        // A null filename also passes this test, so saveAfterExpand can be set and
                        // savePlaylist then ends in ERROR_SAVING.
                        if (!"".equals(filename)) {
                            saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        expandedPlaylist = null;

                        // A cancel that arrived before this point ends the expand without building
                        // anything.
                        if (!cancelled) {
                            resources = getResources();

                            // With no resources, expandedPlaylist stays null and the request ends
                            // as ERROR_EXPANDING.
                            if (resources != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                                files = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The expanded playlist keeps the current track, repeat and
                                // shuffle modes and playback position of the one it replaces.
                                playlistExpander.currentTrack = loadedPlaylist.currentTrack;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                playlistExpander.playbackPosition = loadedPlaylist.playbackPosition;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);

                            return;
                        }

                        // A cancel during addTracks or build is caught here, before the result is
                        // published.
                        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);

                            return;
                        }

                        // AudioService gets the expanded playlist before the broadcast, and the
                        // shared field is replaced so a later save writes the expanded version.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1627271821_48ff644601_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);

                            // The save runs in this same call, moving status from EXPANDED to
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                            return;
                        }
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else {
                    // Saves the shared playlist; any other action does nothing here.
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(Shoutcastradio_1627271821_48ff644601_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while
     * onHandleIntent is still busy: it flags the instance, marks the loader, cancels the expander
     * and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
