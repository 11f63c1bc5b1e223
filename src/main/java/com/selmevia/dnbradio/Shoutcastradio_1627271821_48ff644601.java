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

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the station list (a header row, then the stations of the loaded playlist), the
 * now-playing line and a panel with the track info. A tap on a station asks its stream what it is
 * playing; a tap on the panel fades it out. Its callbacks are the top-level classes $15 to $18, so
 * it must have fewer than 15 anonymous classes.
 */
public class Shoutcastradio_1627271821_48ff644601 extends Activity {
    private static final String PLAYLIST_FILENAME = "stations";
    private static final String EXTRA_PREFIX = "com.selmevia.dnbradio.PlaylistManager.extra.";

    String itemTitle = "";
    String itemDescription = "";
    String trackArtist = "";
    String trackTitle = "";
    String trackAlbum = "";
    String trackComment = "";
    /**
     * Set by $15 on the request's thread; read there once the request has ended.
     */
    volatile String metadataError;
    boolean trackInfoReady = false;

    private MetadataRequest metadataRequest;
    Thread requestThread;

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
        String broadcast = Shoutcastradio_1627271821_48ff644601_PlaylistManager.getActionPrefix() + "broadcast.";

        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Shoutcastradio_1627271821_48ff644601_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        finishTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * Shows dialog 3 while a MetadataRequest asks the item's stream on a thread of its own. Its
     * result comes back through $15 and onMetadataResult; an error recorded in metadataError
     * posts $18 once the request has ended.
     */
    void requestTrackInfo(AudioItem item) {
        finishTrackInfoRequest();
        metadataError = null;
        trackInfoReady = false;
        removeDialog(2);
        showDialog(3);

        MetadataRequest request = new MetadataRequest(item.file, new Shoutcastradio_1627271821_48ff644601$15(this, item));

        metadataRequest = request;
        requestThread = new Thread(() -> {
            request.run();
            if (metadataError != null) {
                runOnUiThread(new Shoutcastradio_1627271821_48ff644601$18(this));
            }
        });
        requestThread.start();
    }

    /**
     * Cancels a request still running; it then ends with error -2, which is not shown.
     */
    void finishTrackInfoRequest() {
        if (metadataRequest != null) {
            metadataRequest.cancel();
            metadataRequest = null;
        }
    }

    /**
     * Runs on the request's thread; $16 or $17 run on the main thread.
     */
    void onMetadataResult(AudioItem item, MetadataResult result) {
        if (result.streamTitle.isEmpty() == false) {
            TrackInfo trackInfo = new TrackInfo(result.streamTitle, result.stationName);

            runOnUiThread(() -> new Shoutcastradio_1627271821_48ff644601$16(this, item).onTrackInfo(trackInfo));
        } else {
            runOnUiThread(new Shoutcastradio_1627271821_48ff644601$17(this, item));
        }
    }

    void updateTrackInfoViews() {
        ((TextView) findViewById(R.id.track_artist)).setText(trackArtist);
        ((TextView) findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView) findViewById(R.id.track_album)).setText(trackAlbum);
        trackPanel.setVisibility(View.VISIBLE);
    }

    void refreshNowPlaying() {
        nowPlaying.setText(trackInfoReady ? join(" - ", itemTitle, trackArtist, trackTitle) : itemTitle);
    }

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
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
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
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: start from an empty one and expand it from the shipped arrays.
                Shoutcastradio_1627271821_48ff644601_PlaylistManager.setLoadedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());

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
            return stations.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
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

    class StationHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        private AudioItem item;

        StationHolder(View view) {
            super(view);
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
}
