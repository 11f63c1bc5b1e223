/*
 * Drives the main screen. onCreate registers PlaylistReceiver and asks the PlaylistManager service
 * to load the saved playlist. The receiver then either fills the station list or, when no playlist
 * was found, seeds an empty one and asks the service to expand it from resource arrays. A station
 * tap runs requestTrackInfo, which starts a MetadataRequest on its own thread; the listener hands
 * the result to onMetadataResult, which posts ShowTrackInfo, ShowItemInfo or ShowTrackInfoError to
 * the main thread. Those write the shared item and track fields, which the panel, the now-playing
 * line and dialog 2 all read, and each new request cancels the last.
 */
package com.selmevia.dnbradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the station list (a header row, then the stations of the loaded playlist), the
 * now-playing line and a panel with the track info. A tap on a station asks its stream what it is
 * playing; a tap on the panel fades it out.
 */
public class Shoutcastradio_1627271821_48ff644601 extends Activity {
    /**
     * One name serves three uses: the file loaded in onCreate, the name of the playlist expanded
     * when none is found, and the file that expansion is saved to.
     */
    private static final String PLAYLIST_FILENAME = "stations";
    /**
     * Prefix of the extra keys put on the EXPAND intent; each key is this prefix plus a suffix
     * such as FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.selmevia.dnbradio.PlaylistManager.extra.";

    /**
     * The item and track fields below are written only on the main thread, by ShowTrackInfo and
     * ShowItemInfo. They are read by updateTrackInfoViews, refreshNowPlaying and dialog 2, and
     * they start empty, so a join before the first result gives an empty string.
     */
    String itemTitle = "";
    String itemDescription = "";
    String trackArtist = "";
    String trackTitle = "";
    String trackAlbum = "";
    String trackComment = "";
    /**
     * Set by MetadataListener on the request's thread; read there once the request has ended.
     */
    volatile String metadataError;
    /**
     * False until a result has filled the fields; while it is false, refreshNowPlaying shows only
     * itemTitle.
     */
    boolean trackInfoReady = false;

    /**
     * The request in flight, or null once it has finished or been cancelled;
     * finishTrackInfoRequest cancels through it.
     */
    private MetadataRequest metadataRequest;
    /**
     * Thread of the latest request; MainScreenTest joins it to wait for the result.
     */
    Thread requestThread;

    /**
     * Reassigned by PlaylistReceiver when a playlist arrives; StationAdapter reads it on every
     * count and bind.
     */
    private List<AudioItem> stations = new ArrayList<>();
    private final StationAdapter adapter = new StationAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private TextView nowPlaying;
    private SlidingPanel trackPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        nowPlaying = findViewById(R.id.now_playing);
        trackPanel = findViewById(R.id.track_panel);
        trackPanel.setOnClickListener(view -> trackPanel.hide());

        RecyclerView stationList = findViewById(R.id.station_list);
        stationList.setLayoutManager(new LinearLayoutManager(this));
        stationList.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        stationList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // Broadcast actions are the manager's action prefix plus "broadcast." and a name, for
        // example prefix + "broadcast.PLAYLIST_LOADED"; PlaylistReceiver tells them apart only by
        // their endings.
        String broadcast = Shoutcastradio_1627271821_48ff644601_PlaylistManager.getActionPrefix() + "broadcast.";

        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // The filter needs the category because an intent matches only if the filter lists every
        // category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's answer cannot
        // arrive while nothing is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The answer comes back as one of the broadcasts filtered above.
        startService(Shoutcastradio_1627271821_48ff644601_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no playlist broadcast reaches a destroyed activity; any
        // running request is then cancelled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        finishTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * Shows dialog 3 while a MetadataRequest asks the item's stream on a thread of its own. Its
     * result comes back through MetadataListener and onMetadataResult; an error recorded in
     * metadataError posts ShowTrackInfoError once the request has ended.
     */
    void requestTrackInfo(AudioItem item) {
        // Cancelling any earlier request leaves at most one request running.
        finishTrackInfoRequest();
        // Clearing the field keeps an error from an earlier request from making this one toast.
        metadataError = null;
        trackInfoReady = false;
        // Removing dialog 2 drops the cached dialog, so the next showDialog(2) builds it again
        // from the new fields instead of reusing the old title and message.
        removeDialog(2);
        showDialog(3);

        // item.file is the stream address the request asks.
        MetadataRequest request = new MetadataRequest(item.file, new MetadataListener(this, item));

        metadataRequest = request;
        // The lambda calls run on the local request, not the field, so finishTrackInfoRequest
        // nulling the field does not take the request away from it. metadataError is read on this
        // same thread after run returns, so any error the listener recorded during run is seen.
        requestThread = new Thread(() -> {
            request.run();
            if (metadataError != null) {
                runOnUiThread(new ShowTrackInfoError(this));
            }
        });
        requestThread.start();
    }

    /**
     * Cancels a request still running; it then ends with error -2, which is not shown.
     */
    void finishTrackInfoRequest() {
        // A null field means nothing is running, so a second call does nothing.
        if (metadataRequest != null) {
            metadataRequest.cancel();
            metadataRequest = null;
        }
    }

    /**
     * Runs on the request's thread; ShowTrackInfo or ShowItemInfo run on the main thread.
     */
    void onMetadataResult(AudioItem item, MetadataResult result) {
        // An empty stream title leads to ShowItemInfo, which shows only the item's own title and
        // description. Otherwise the stream title is split into artist and title, and the station
        // name becomes the album. For example, "Artist - Title" from station "liquid" gives artist
        // Artist, title Title and album liquid.
        if (result.streamTitle.isEmpty() == false) {
            TrackInfo trackInfo = new TrackInfo(result.streamTitle, result.stationName);

            // TrackInfo is built here on the request thread; only applying it is posted to the
            // main thread.
            runOnUiThread(() -> new ShowTrackInfo(this, item).onTrackInfo(trackInfo));
        } else {
            runOnUiThread(new ShowItemInfo(this, item));
        }
    }

    void updateTrackInfoViews() {
        ((TextView) findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView) findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView) findViewById(R.id.track_album)).setText(trackAlbum);
        // The panel is made visible on every result, even when all three texts are empty.
        trackPanel.setVisibility(View.VISIBLE);
    }

    void refreshNowPlaying() {
        // join skips empty parts. For item "Station 1" with artist "Artist" and title "Title" this
        // shows "Station 1 - Artist - Title"; with no track data it shows just "Station 1".
        nowPlaying.setText(trackInfoReady ? join(" - ", itemTitle, trackArtist, trackTitle) : itemTitle);
    }

    /**
     * Joins only the non-empty parts, so an empty or null part never produces a doubled separator,
     * and all-empty input yields an empty string.
     */
    private static String join(String separator, String... parts) {
        List<String> shown = new ArrayList<>();

        for (String part : parts) {
            if (TextUtils.isEmpty(part) == false) {
                shown.add(part);
            }
        }

        return TextUtils.join(separator, shown);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog; id 3 is the progress dialog shown while a request
        // runs. Any other id builds dialog 2 from the fields as they stand, so dialog 2 must be
        // created only after ShowTrackInfo or ShowItemInfo has filled them. For a station with no
        // track data, its message is just the description.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            // Backing out of the progress dialog cancels the request.
            dialog.setOnCancelListener(d -> finishTrackInfoRequest());

            return dialog;
        }

        // Dialog 2, the track info.
        return new AlertDialog.Builder(this)
                .setTitle(itemTitle)
                .setMessage(join("\n", trackArtist, trackTitle, trackAlbum, itemDescription))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOT_LOADED ending is singled out; PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both fall to the else branch and show the manager's loaded playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: start from an empty one and expand it from the shipped arrays.
                Shoutcastradio_1627271821_48ff644601_PlaylistManager.setLoadedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());

                // The expand intent is aimed at the manager class. Its extras name the resource
                // arrays of files, titles, descriptions and track types, plus the file to save to;
                // the PLAYLIST_EXPANDED broadcast that follows lands in the else branch.
                Intent expand = new Intent(Shoutcastradio_1627271821_48ff644601_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, context, Shoutcastradio_1627271821_48ff644601_PlaylistManager.class);

                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.station_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.station_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.station_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.station_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The tracks list is used as is; notifyDataSetChanged then rebinds every row,
                // header included.
                stations = Shoutcastradio_1627271821_48ff644601_PlaylistManager.getLoadedPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Position 0 is the header row, as SelectiveDividerItemDecoration assumes; the stations follow.
     */
    class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // There is one row more than there are stations, for the header: 3 stations give 4
            // rows, and an empty list still shows the header.
            return stations.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is the header and 1 a station; onCreateViewHolder picks the layout by
            // it.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new HeaderHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
            }

            return new StationHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Station rows are shifted by one: position 1 binds stations.get(0).
            if (position == 0) {
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(R.string.stations_header);
            } else {
                ((StationHolder) holder).bind(stations.get(position - 1));
            }
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View view) {
            super(view);
        }
    }

    /**
     * A station row; it answers isDividerEnabled with true for SelectiveDividerItemDecoration,
     * which HeaderHolder does not implement.
     */
    class StationHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        private AudioItem item;

        StationHolder(View view) {
            super(view);
            // The listener reads the item field at click time, so a recycled holder asks about the
            // station it was last bound to.
            view.setOnClickListener(v -> requestTrackInfo(item));
        }

        void bind(AudioItem item) {
            this.item = item;
            ((TextView) itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) itemView.findViewById(android.R.id.text2)).setText(item.description);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    /**
     * Passes MetadataRequest's callbacks, which run on the request's thread, to the activity,
     * together with the item the request was made for.
     */
    static final class MetadataListener implements MetadataRequest.Listener {
        final Shoutcastradio_1627271821_48ff644601 owner;
        final AudioItem item;

        MetadataListener(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onResult(MetadataResult result) {
            this.owner.onMetadataResult(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only error codes -3 and -1 are recorded on the owner; other errors are dropped.
            if (code == -3 || code == -1) {
                this.owner.metadataError = message;
            }
        }
    }

    /**
     * Runs on the main thread, posted by onMetadataResult.
     */
    static final class ShowTrackInfo implements TrackInfoListener {
        final Shoutcastradio_1627271821_48ff644601 owner;
        final AudioItem item;

        ShowTrackInfo(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // A null trackInfo clears artist, title and album to empty strings, so values from an
            // earlier track are not shown.
            this.owner.removeDialog(3);
            this.owner.finishTrackInfoRequest();
            this.owner.itemTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackTitle = trackInfo.title;
                this.owner.trackAlbum = trackInfo.album;
            } else {
                this.owner.trackArtist = "";
                this.owner.trackTitle = "";
                this.owner.trackAlbum = "";
            }
            this.owner.trackComment = "";
            this.owner.itemDescription = this.item.description;
            this.owner.updateTrackInfoViews();
            // The flag is set before refreshNowPlaying and showDialog(2), so both see the new fields.
            this.owner.trackInfoReady = true;
            this.owner.refreshNowPlaying();
            this.owner.showDialog(2);
        }
    }

    /**
     * Posted when the stream reports no track title.
     */
    static final class ShowItemInfo implements Runnable {
        final Shoutcastradio_1627271821_48ff644601 owner;
        final AudioItem item;

        ShowItemInfo(Shoutcastradio_1627271821_48ff644601 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fills the now-playing fields from the item alone, leaving every track field empty.
            // As in ShowTrackInfo, refreshNowPlaying runs after the fields change.
            this.owner.removeDialog(3);
            this.owner.finishTrackInfoRequest();
            this.owner.itemTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackTitle = "";
            this.owner.trackAlbum = "";
            this.owner.trackComment = "";
            this.owner.itemDescription = this.item.description;
            this.owner.updateTrackInfoViews();
            this.owner.trackInfoReady = true;
            this.owner.refreshNowPlaying();
            this.owner.showDialog(2);
        }
    }

    /**
     * Posted by the request thread when the listener recorded an error; it leaves the fields, the
     * panel and the now-playing line as they were.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Shoutcastradio_1627271821_48ff644601 owner;

        ShowTrackInfoError(Shoutcastradio_1627271821_48ff644601 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
