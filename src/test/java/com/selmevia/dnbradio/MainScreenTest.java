/*
 * Drives the main activity under Robolectric. start saves a playlist under the name the activity
 * loads, builds the activity and handles each PlaylistManager intent it starts by calling
 * onHandleIntent directly, idling the main looper after each so the playlist broadcasts arrive.
 * Stations point at local servers, the ShoutcastStub or an HttpServer, so a tap runs a real
 * metadata request. awaitRequest joins the request thread and idles again so results posted with
 * runOnUiThread are applied. Dialogs are checked by id: 3 is the progress dialog and 2 the track
 * info.
 */
package com.selmevia.dnbradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.ShoutcastStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Shoutcastradio_1627271821_48ff644601> controller;
    private Shoutcastradio_1627271821_48ff644601 activity;
    /**
     * Closed after each test so the stub's port is released.
     */
    private ServerSocket stub;

    @After
    public void tearDown() throws IOException {
        if (stub != null) {
            stub.close();
        }
    }

    //saves a playlist of the given streams where the app keeps its own (none: it expands the shipped
    //arrays), starts the activity and runs the services it starts, as Android would
    private void start(String... files) throws IOException {
        if (files.length > 0) {
            String[] titles = new String[files.length];
            String[] descriptions = new String[files.length];
            String[] types = new String[files.length];

            // File i gets the title "Station " + (i + 1) and the description "About " + (i + 1),
            // so position 1 shows "Station 1".
            for (int i = 0; i < files.length; i++) {
                titles[i] = "Station " + (i + 1);
                descriptions[i] = "About " + (i + 1);
                types[i] = "stream";
            }
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("stations", "Test")
                    .addTracks(files, titles, descriptions, types).build()).save(app, "stations");
        }
        controller = Robolectric.buildActivity(Shoutcastradio_1627271821_48ff644601.class).setup();
        activity = controller.get();
        // Handling one intent can start another, as the expand after a failed load does, so the
        // loop runs until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Shoutcastradio_1627271821_48ff644601_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    private String stubStream(String mount) throws IOException {
        // Port 0 lets the stub pick a free port. The tests expect mount liquid to report the
        // stream title "Artist - Title" and mount jungle an empty one.
        stub = ShoutcastStub.start(0, "liquid=Artist - Title", "jungle=");
        return "http://localhost:" + stub.getLocalPort() + "/" + mount;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.station_list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // Adapter position 0 is the header, so tap(1) hits the first station.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    //the activity's managed dialog, null once removed
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    private void awaitRequest() throws InterruptedException {
        // Waits at most ten seconds, then idles so the posted result or toast runs.
        activity.requestThread.join(10000);
        idle();
    }

    //the bottoms of the dividers drawn on the list (the theme's divider draws as a rectangle)
    private List<Float> dividers() {
        List<Float> bottoms = new ArrayList<>();

        // A canvas that records the bottom of every rectangle instead of drawing it.
        list().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                bottoms.add(rect.bottom);
            }
        });
        return bottoms;
    }

    private AlertDialog trackInfoDialog() {
        // Checks that the request ended the usual way: the progress dialog is removed and the
        // track info is showing.
        assertNull(dialog(3));
        assertTrue(dialog(2).isShowing());
        return (AlertDialog) dialog(2);
    }

    @Test
    @Config(qualifiers = "land")
    public void startShowsHeaderAndStationsWithDividersBetween() throws IOException {
        start();

        String[] titles = app.getResources().getStringArray(R.array.station_titles);
        RecyclerView list = list();
        List<Float> tops = new ArrayList<>();

        // One row per shipped title, plus the header.
        assertEquals(titles.length + 1, list.getAdapter().getItemCount());
        assertEquals("Stations", text(list.getChildAt(0), android.R.id.text1));
        for (int i = 1; i < list.getChildCount(); i++) {
            assertEquals(titles[i - 1], text(list.getChildAt(i), android.R.id.text1));
            tops.add((float) list.getChildAt(i).getTop());
        }
        //each divider ends where its row starts, in the gap above it
        assertEquals(tops, dividers());
        //scrolled past the header, the top row keeps its divider
        list.scrollBy(0, 60);
        // Scrolling 60 pixels moves the header out of view, so the first child is the first
        // station.
        assertEquals(1, list.getChildAdapterPosition(list.getChildAt(0)));
        assertEquals(list.getChildAt(0).getTop(), dividers().get(0), 0);
    }

    @Test
    public void stationWithMetadataShowsTrackInfoFromStream() throws Exception {
        start(stubStream("liquid"));
        tap(1);

        assertTrue(dialog(3) instanceof ProgressDialog && dialog(3).isShowing());
        awaitRequest();
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Station 1", shadowOf(dialog).getTitle());
        // The message joins artist, title, album and description with newlines: Artist, Title,
        // album liquid, About 1.
        assertEquals("Artist\nTitle\nliquid\nAbout 1", shadowOf(dialog).getMessage());
        // The now-playing line joins item title, artist and track title with " - ".
        assertEquals("Station 1 - Artist - Title", text(activity.getWindow().getDecorView(), R.id.now_playing));
        View panel = activity.findViewById(R.id.track_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Artist Title liquid", text(panel, R.id.track_artist) + " " + text(panel, R.id.track_title) + " " + text(panel, R.id.track_album));
    }

    @Test
    public void stationWithoutMetadataShowsItsOwnTitleAndDescription() throws Exception {
        start(stubStream("jungle"));
        tap(1);
        awaitRequest();
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Station 1", shadowOf(dialog).getTitle());
        // With no stream title every track field is empty and join drops them, leaving only the
        // description.
        assertEquals("About 1", shadowOf(dialog).getMessage());
        assertEquals("Station 1", text(activity.getWindow().getDecorView(), R.id.now_playing));
        //the only station, also the last, gets the end offset
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.material_padding),
                list().getLayoutManager().getBottomDecorationHeight(list().getChildAt(1)));
    }

    @Test
    public void failedOrCancelledRequestsShowNoTrackInfo() throws Exception {
        // Binding and then closing a socket yields a port nothing listens on, so the first
        // station's request cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // The handler holds the request open until the latch is released, so the request is still
        // running when dialog 3 is cancelled.
        http.createContext("/slow", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        http.start();
        String host = "http://127.0.0.1:" + http.getAddress().getPort();

        try {
            start("http://127.0.0.1:" + closed.getLocalPort() + "/", host + "/page", host + "/slow");
            //unreachable, then not audio: dialog 3 goes and the toast tells
            for (int position = 1; position <= 2; position++) {
                ShadowToast.reset();
                tap(position);
                awaitRequest();
                assertNull(dialog(3));
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            }
            //cancelling dialog 3 ends the request quietly
            ShadowToast.reset();
            tap(3);
            // Cancelling dialog 3 runs finishTrackInfoRequest, which cancels the request.
            dialog(3).cancel();
            idle();
            // Releases the slow handler so the cancelled request's thread can end before the join.
            answer.countDown();
            awaitRequest();
            assertFalse(activity.requestThread.isAlive());
            assertEquals(0, ShadowToast.shownToastCount());
            // No result was applied: dialog 2 was never created and the panel was never shown.
            assertNull(dialog(2));
            assertEquals(View.GONE, activity.findViewById(R.id.track_panel).getVisibility());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void tappingPanelFadesItOutAndItsVisibilitySurvivesRecreation() throws Exception {
        start(stubStream("liquid"));
        tap(1);
        awaitRequest();
        // After a result, the recreated activity still shows the panel.
        controller.recreate();
        activity = controller.get();

        View panel = activity.findViewById(R.id.track_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The tap starts a 500 ms fade, and the panel stays visible until it ends.
        panel.performClick();
        //the layout's duration
        assertTrue(panel.getAnimation() instanceof AlphaAnimation);
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Half a second of main-looper time finishes the fade, which clears the animation and
        // hides the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(panel.getAnimation());
        assertEquals(View.GONE, panel.getVisibility());
        // GONE also survives recreation.
        controller.recreate();
        assertEquals(View.GONE, controller.get().findViewById(R.id.track_panel).getVisibility());
    }
}
