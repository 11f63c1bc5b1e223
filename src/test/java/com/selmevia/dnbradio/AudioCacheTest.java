/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer whose bodies count its
 * hits, so "audio 1" marks the first fetch and "audio 2" the second. Each test drives the service
 * either through start, which clears the recorded broadcasts and delivers one command, or through
 * its bound CacheController. It then waits with await, which runs any services started meanwhile
 * and idles the main looper until a matching AudioCache broadcast arrives. The recorder keeps
 * every AudioCache broadcast in got and, on each PROGRESS, snapshots the download notification.
 * Cache map lines are tab-separated: uri, file name, status, pinned, priority, play count.
 */
package com.selmevia.dnbradio;

import static com.selmevia.dnbradio.CacheItem.CacheStatus.DOWNLOADED;
import static com.selmevia.dnbradio.CacheItem.CacheStatus.ERROR;
import static com.selmevia.dnbradio.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the service reads or sends; for example, X + "FROM_URI" is the
     * download source.
     */
    private static final String X = "com.selmevia.dnbradio.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Non-progress broadcasts in arrival order; await removes each one it returns.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    /**
     * Incremented on the server's thread and read on the test thread, hence volatile; it also
     * numbers the response bodies.
     */
    private volatile int hits;
    private String url;
    /**
     * The notification as it stood at the last PROGRESS broadcast, kept because none is left by
     * the end.
     */
    private Notification progress;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS is not kept in got; it only marks the moment to read the notification.
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            } else {
                got.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        //stands in for the web: *.html is text/html, *missing* is a 404, anything else audio
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ++hits makes the first body "audio 1", which is seven bytes: the progress maximum
            // the first test expects.
            byte[] body = ("audio " + ++hits).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still carries a body, sent with a fixed length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 asked the OS for a free port; the port actually bound is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create runs only onCreate; each command is delivered later through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter("com.selmevia.dnbradio.FileDownloader.broadcast.PROGRESS");
        // Covers every AudioCache broadcast the tests await or compare, including STATUS_CHANGE
        // for the bound-listener check.
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction("com.selmevia.dnbradio.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        //after the service's receivers, so it sees the notification a PROGRESS leaves
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    //LocalBroadcastManager outlives the test: its receivers go
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent("com.selmevia.dnbradio.AudioCache.action." + name);
    }

    private static Intent download(String uri) {
        return action("DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    /**
     * got is cleared before the command is delivered, so a later await cannot return a broadcast
     * from an earlier step.
     */
    private void start(Intent intent) {
        got.clear();
        controller.withIntent(intent).startCommand(0, 1);
    }

    //runs each service started meanwhile as Android would, and idles the main looper, until done
    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of about 10 ms each, so a condition that never holds fails at the
        // assertion below after roughly ten seconds.
        for (int i = 0; i < 1000 && done.getAsBoolean() == false; i++) {
            // Robolectric only records startService calls, so each started service is built from
            // its component's class name and given one command here.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            }
            Thread.sleep(10);
            // Idling delivers LocalBroadcastManager broadcasts and posted callbacks on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    //the first AudioCache broadcast of that name not awaited yet
    private Intent await(String name) throws Exception {
        Intent[] found = new Intent[1];
        // The one-slot array carries the match out of the lambda. The "." before the name keeps
        // "LOADED" from matching "broadcast.DOWNLOADED".
        waitFor(() -> (found[0] = got.stream().filter(i -> i.getAction().endsWith("." + name)).findFirst().orElse(null)) != null);
        // Removing the match lets a second await of the same name find the next broadcast.
        got.remove(found[0]);
        return found[0];
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private void write(String fileName, String text) throws Exception {
        // Writes straight into the app's files directory, where the cache maps named in these
        // tests are read from.
        Files.write(new File(app.getFilesDir(), fileName).toPath(), text.getBytes());
    }

    @Test
    public void downloadFetchesPinsAutoplaysSavesAndBoundClientSeesChanges() throws Exception {
        // Makes one.cache the current map, so the later save reports that file name.
        service.switchCacheMap("one.cache", false);
        String a = url + "a.mp3";
        // AUTOPLAY with a broadcast PendingIntent has the service fire "play" once the file is
        // downloaded.
        start(download(a).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(a, await("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals("audio 1", read(path));
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        // The body "audio 1" is 7 bytes, so the snapshot from the last PROGRESS shows a maximum of
        // 7.
        assertEquals(7, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(service.getCacheItem(a).pinned);
        assertEquals(DOWNLOADED, service.getCacheItem(a).status);
        // The first broadcast sent through the context is the autoplay intent's.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("one.cache", await("SAVED").getStringExtra(X + "FILENAME"));
        // After the download the service has left the foreground and no notification remains.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());

        // The binder hands out the same service behind the CacheController interface.
        CacheController cache = (CacheController) ((CacheBinder<?>) service.onBind(new Intent())).getService();
        List<CacheItem.CacheStatus> heard = new ArrayList<>();
        // The listener records every status change, for any uri, in order.
        cache.setCacheListener((uri, status) -> heard.add(status));
        String b = url + "b.mp3";
        assertTrue(cache.queueDownload(b));
        assertEquals(cache.getCachePath(b), await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(cache.isCached(b));
        cache.setPinned(b, false);
        cache.setItemPriority(b, 2);
        // updateItem sets play count 3 and status READY in one call.
        cache.updateItem(b, 3, READY);
        cache.setItemStatus(b, ERROR);
        CacheItem item = cache.getCacheItem(b);
        // Once unpinned and in ERROR, b no longer counts as cached.
        assertFalse(item.pinned || cache.isCached(b));
        assertEquals(2, item.priority);
        assertEquals(3, item.playCount);
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR]", heard.toString());
        // Idling delivers the STATUS_CHANGE broadcasts, which must carry b's statuses in the same
        // order the listener heard them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard.toString(), got.stream().filter(i -> b.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()).toString());
    }

    @Test
    public void cachedUriIsNotFetchedUnlessOverwrittenAndDeleteRemovesIt() throws Exception {
        String a = url + "a.mp3";
        start(download(a));
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // A second download of a cached uri answers ALREADY_IN_CACHE with the same path. hits
        // stays 1, so no request reached the server.
        start(download(a));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, service.getCacheItem(a).status);
        assertEquals(1, hits);
        assertEquals(0, shadowOf(notifications).size());
        // OVERWRITE fetches again; the second hit writes "audio 2" over the same path.
        start(download(a).putExtra(X + "OVERWRITE", true));
        await("DOWNLOADED");
        assertEquals("audio 2", read(path));

        // DELETE removes the file but keeps the item, unpinned and READY.
        start(action("DELETE").putExtra(X + "FROM_URI", a));
        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(a).pinned);
        assertEquals(READY, service.getCacheItem(a).status);
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorAndLeavesNoFile() throws Exception {
        // One answer has the wrong content type and the other is a 404; both end in ERROR, with no
        // cache file and no notification left.
        for (String uri : new String[] {url + "page.html", url + "missing.mp3"}) {
            start(download(uri));
            assertTrue(await("ERROR").getStringExtra(X + "FILE").length() > 0);
            assertEquals(ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void savedMapLoadsBackAndUnchangedMapIsNotSaved() throws Exception {
        service.switchCacheMap("keep.cache", false);
        await("ERROR");//no such file yet
        // Play count 4, status DOWNLOADED, then priority 3: the values the load must restore.
        service.updateItem("u", 4, DOWNLOADED);
        service.setItemPriority("u", 3);
        // ONLY_IF_CHANGED saves the first time because the map changed. The second time nothing
        // has changed, and no further service is started.
        Intent save = action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        start(save);
        assertEquals("keep.cache", await("SAVED").getStringExtra(X + "FILENAME"));
        start(save);
        assertNull(shadowOf(app).getNextStartedService());

        // Priority 9 is never saved, so loading the file puts 3 back.
        service.setItemPriority("u", 9);
        start(action("LOAD_CACHE"));
        assertEquals("keep.cache", await("LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = service.getCacheItem("u");
        assertEquals(3, item.priority);
        assertEquals(4, item.playCount);
        assertEquals(DOWNLOADED, item.status);

        //a file other than the current one loads too, as often as asked
        write("other.cache", "v\t\tREADY\tfalse\t0\t1\n");
        // The line written above is uri v with no file name, READY, unpinned, priority 0 and one
        // play.
        for (int i = 0; i < 2; i++) {
            start(action("LOAD_CACHE").putExtra(X + "FILENAME", "other.cache"));
            assertEquals("other.cache", await("LOADED").getStringExtra(X + "FILENAME"));
        }
    }

    @Test
    public void mergeLoadTakesFileItemsDeletesItAndRecordsMissingFile() throws Exception {
        // Map line for x: no file, READY, unpinned, priority 0, play count 2.
        write("old.cache", "x\t\tREADY\tfalse\t0\t2\n");
        service.setItemStatus("y", READY);
        // AudioCacheLoader is started through the app, so waitFor runs it. MERGE_AND_DELETE adds
        // the file's items to the current map and then deletes the file.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "MERGE_AND_DELETE", true);
        app.startService(merge.putExtra(X + "FILENAME", "old.cache"));
        await("LOADED");
        // The merge keeps y, already in the map, and adds x with its play count.
        assertTrue(service.hasItem("y"));
        assertEquals(2, service.getCacheItem("x").playCount);
        waitFor(() -> app.getFileStreamPath("old.cache").exists() == false);

        // The same intent is reused with FILENAME pointing at a file that does not exist. The
        // loader then sets notfound_gone.cache to true in the AudioCacheService preferences.
        app.startService(merge.putExtra(X + "FILENAME", "gone.cache"));
        waitFor(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.cache", false));
    }

    @Test
    public void downloadForMapNoLongerCurrentIsRecordedInItsFile() throws Exception {
        // The download starts against first.cache, and the current map switches before it
        // finishes.
        service.switchCacheMap("first.cache", false);
        String a = url + "a.mp3";
        start(download(a));
        service.switchCacheMap("second.cache", false);
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The finished item is written to first.cache, the map it began with: uri, file name,
        // DOWNLOADED, pinned, priority 0, no plays.
        assertEquals(a + "\t" + new File(path).getName() + "\tDOWNLOADED\ttrue\t0\t0\n", read(app.getFileStreamPath("first.cache").getPath()));
        assertFalse(service.hasItem(a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastCapacityDropsUnpinnedItemOfLowestPriorityThenFewestPlays() throws Exception {
        File dir = new File(service.getCacheDirectory());
        dir.mkdirs();
        StringBuilder lines = new StringBuilder();
        // Pinned fillers from p3 upward leave room for exactly three more items, so with the three
        // lines below the map is full.
        for (int i = 3; i < AudioCacheService.defaultCacheSize(); i++) {
            lines.append("p" + i + "\t\tREADY\ttrue\t0\t0\n");
        }
        // Three unpinned candidates with real files: low has priority 0 and 5 plays, few has
        // priority 0 and 1 play, and high has priority 3.
        for (String line : new String[] {"low\tlow\tREADY\tfalse\t0\t5", "few\tfew\tREADY\tfalse\t0\t1", "high\thigh\tREADY\tfalse\t3\t0"}) {
            lines.append(line + "\n");
            new File(dir, line.split("\t")[1]).createNewFile();
        }
        write("big.cache", lines.toString());
        service.switchCacheMap("big.cache", false);
        await("LOADED");
        // One more item goes past capacity. Pinned items are exempt, low and few share the lowest
        // priority 0, and few has fewer plays, so few is deleted.
        service.setItemStatus("new", READY);
        assertEquals("few", await("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(dir, "few").exists() || service.hasItem("few"));
        assertTrue(new File(dir, "low").exists() && new File(dir, "high").exists() && service.hasItem("new"));
    }
}
