/*
 * Runs the audio download cache as an Android service that owns one active AudioCacheMap, the
 * current map, and drives four helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. Work is started by action intents in onStartCommand or by calls from
 * bound clients, and results come back as local broadcasts to four inner receivers registered in
 * onCreate. Those receivers update item statuses, the set of pending URIs and the foreground
 * download notification, then re-announce events as AudioCache broadcasts. Maps are handed to the
 * saver and loader by file name through the static cacheMaps registry. savingFileName and
 * loadingFileName block a second save or load of the same name while one is still running.
 */
package com.selmevia.dnbradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client: components that send action intents, handled in onStartCommand, and
 * bound clients, which get a CacheBinder around this instance and call the public CacheController
 * methods directly.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Raised once by each download() call that queues a download, and lowered by
     * onDownloadFinished. The foreground notification is removed only when it drops back to zero.
     */
    private int activeDownloads;
    /**
     * Set to the current time by cacheListener on every status change and after each successful
     * load or merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Updated only when AudioCacheSaver reports SAVED for the name in savingFileName, so a
     * cancelled or failed save leaves the map counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the map a saver is running for, or empty when none is; startSaver refuses to start a
     * second save for this name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    /**
     * URIs whose download this service queued and whose result has not arrived yet; kept null
     * instead of empty, which removePendingUri enforces.
     */
    private Set<String> pendingUris;
    /**
     * Static so the saver and loader, which receive only a file name, can reach the same maps
     * through getCacheMap; created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    //registers a cacheMap for a fileName
    //null value for cacheMap means remove it from the map
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored in both modes, so nothing is ever registered or removed
        // under "".
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // ConcurrentHashMap rejects null values, which is why a null map is turned into a
            // removal instead of a put.
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Empty means no named map is active. download tags each request with this name, and
     * FileDownloaderReceiver treats a result as belonging to the active map only when its tag
     * equals this value.
     */
    String currentFileName = "";//current, active cacheMap
    /**
     * Never given a value in this class; startLoader clears it when that name is loaded, and each
     * saver outcome loads it if it is non-empty.
     */
    private String nextFileName = ""; //not being loaded now, but need to check when the loading is complete
    /**
     * Set by startLoader before the loader starts and reset to "" by the loader receiver on
     * completion, cancel or error, so repeated requests for the same name are dropped while it
     * loads.
     */
    private String loadingFileName; //the file being loaded now

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, in the
     * field initializer, in onCreate and in switchCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The receivers stay null until onCreate registers them; the null checks there make
     * registration happen once per instance, and onDestroy nulls them again after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts, so a deletion reported by the map
     * becomes a DELETED broadcast on success or an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the instance is constructed; onCreate replaces it only when it is null or the
     * shared emptyMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Created once and reused, so progress updates change the same builder and keep its title and
     * icon; the "audio_cache" id must match the channel created in onCreate on Android O and
     * above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Pairs with onDownloadFinished. Each queued download calls this once, and reusing the same
     * notification id replaces the shown notification instead of stacking a new one.
     */
    private void startForegroundNotification(Notification note) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
    }

    //in Oreo and above to start a service in background must use startForegroundService
    private void sendSetDownloaded(String key, String uri, String fileName, Intent intent) {
        // All three strings must be non-empty; if any is missing nothing is sent, so no
        // AudioCacheUpdater result broadcast follows for this URI.
        if (key != null && !key.isEmpty() && uri != null && !uri.isEmpty() && fileName != null && !fileName.isEmpty()) {
            Intent service = new Intent("com.selmevia.dnbradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copies the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT included, so
                // AudioCacheUpdaterReceiver can read them from the updater's reply.
                service.putExtras(intent.getExtras());
            }
            // These puts come after putExtras, so they replace any copied extra with the same key.
            service.putExtra("com.selmevia.dnbradio.extra.AUDIO_CACHE_FILENAME", key);//file name of the CacheMap into which to add the item being saved
            service.putExtra("com.selmevia.dnbradio.extra.KEY", uri);//uri of the file that has been downloaded
            service.putExtra("com.selmevia.dnbradio.extra.PATH", fileName);//name of the downloaded file
            // ContextCompat uses startForegroundService on Android O and above and plain
            // startService below.
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * Clamps at zero because the FileDownloaderReceiver can finish a download for the active map
     * that has no pending entry. Example: two queued downloads raise the count to 2; the first
     * finish leaves 1 and the notification stays; the second brings it to 0, which saves the map
     * if it changed and removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers in this process; other
     * results in this class are sent the same way.
     */
    final void broadcastDownloaded(String uri, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.TO_PATH", fileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast helper use
        // localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist on Android O and above before a notification that uses the
        // "audio_cache" id can be shown; creating a channel that already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // if android O or higher
            NotificationChannel fileDownloadingChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            fileDownloadingChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            fileDownloadingChannel.setShowBadge(false);
            fileDownloadingChannel.enableLights(false);
            fileDownloadingChannel.enableVibration(false);
            notificationManager.createNotificationChannel(fileDownloadingChannel);
        }

        // emptyMap is compared by identity; a map created by the field initializer is kept as it
        // is.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);//initialize the main cacheMap here
        }
        // Routes status changes reported by the map to cacheListener, which records the change
        // time and rebroadcasts it.
        cacheMap.cacheListener = cacheListener;//listen to the status changes inside the CacheMap

        // Each receiver listens only for the actions of its own helper service, and the DEFAULT
        // category must match the category the helpers put on their broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmevia.dnbradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selmevia.dnbradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selmevia.dnbradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selmevia.dnbradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selmevia.dnbradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmevia.dnbradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // The saving and loading names are reset only together with a new registration, so
            // stale names cannot block the first save or load of this instance.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmevia.dnbradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selmevia.dnbradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Null until onCreate runs, so the broadcast helpers work only after the service is created.
     */
    LocalBroadcastManager localBroadcaster;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save, so this instance never sees that save's
     * result and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The same map may still be held in the static registry after this service is gone, so its
        // callbacks into this instance are cleared first.
        if (cacheMap != null) {
            cacheMap.cacheListener = null;//unsubscribe before letting the cacheMap go
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; each branch reads only its own extras, and actions that
        // match no branch do nothing.
        String action = intent.getAction();

        if (action.equals("com.selmevia.dnbradio.AudioCache.action.START")) {
            //nothing to do, the service is running
        } else if (action.equals("com.selmevia.dnbradio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
            // Falls back to the current map's name; when both are empty, save passes "" on and
            // startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;//use currentFileName if it is not specified explicitly
            }
            //only save if the cache map has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.selmevia.dnbradio.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the map is always saved. With it, a save happens only when
            // hasUnsavedChanges is true, for example a change at time 5000 after a save at 4000.
            if (onlyIfChanged == false || hasUnsavedChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.selmevia.dnbradio.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;//use currentFileName if it is not specified explicitly
            }
            // startLoader ignores the request if that name is already loading.
            startLoader(fileName);
        } else if (action.equals("com.selmevia.dnbradio.AudioCache.action.SET_ITEM")) {
            //not handled
        } else if (action.equals("com.selmevia.dnbradio.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selmevia.dnbradio.extra.OVERWRITE", false);
            boolean autoplay  = intent.getBooleanExtra("com.selmevia.dnbradio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selmevia.dnbradio.extra.AUTOPLAY_INTENT");
            // The boolean result of download is discarded here; callers that need it must bind and
            // call download directly.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.selmevia.dnbradio.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
            deleteCached(from);
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted until a new
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    //adds a pending download uri
    private void addPendingUri(String uri) {
        // Created lazily; ArraySet keeps one entry per URI, so adding the same URI again after the
        // DOWNLOADING broadcast changes nothing.
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    //removes a pending download uri
    private void removePendingUri(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            // Dropping the empty set keeps the invariant that pendingUris is null whenever nothing
            // is pending.
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    //checks if there is a pending download for the given uri
    final boolean isPending(String uri) {
        // A null URI or no pending set yields false rather than an exception.
        return (pendingUris != null && uri != null && pendingUris.contains(uri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new CacheBinder wrapping this service instance.
        return new CacheBinder<>(this);
    }

    /**
     * Handles FileDownloader results. The action checks are separate ifs but test one action
     * string, so one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //whether the download belongs to the active cache map
            String cacheFileName = intent.getStringExtra("com.selmevia.dnbradio.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the active map only if it was tagged with the name that is
            // current now. Example: a download queued while "a" was current reports "a"; if the
            // map has since switched to "b", active is false.
            boolean active = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.selmevia.dnbradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
                // Results for inactive maps are still applied when the current map holds the same
                // URI.
                if (uri != null && uri.length() > 0 && (active || cacheMap.contains(uri))) {

                    String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUri(uri);//though it is already added when download is started, add it here to be sure

                    //broadcast the downloading action
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.selmevia.dnbradio.extra.TO_PATH", fileName);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.selmevia.dnbradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Here the current map is updated; the block after it also runs for inactive
                    // maps, so one broadcast can do both.
                    if (active || cacheMap.contains(uri)) {

                        String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.TO_PATH");
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay  = intent.getBooleanExtra("com.selmevia.dnbradio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selmevia.dnbradio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    //instructing Player to play
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //ignored
                                }
                            }
                        }

                        // Read before removePendingUri, which would make isPending false; a result
                        // for the active map counts as a download even if it was never pending.
                        boolean hasDownload = (active || isPending(uri));
                        removePendingUri(uri);
                        broadcastDownloaded(uri, fileName);
                        if (hasDownload) {
                            onDownloadFinished();
                        }
                    }

                    //a download for a cache map that is not active is recorded by AudioCacheUpdater
                    if (active == false) {
                        // For an inactive map the result is handed to AudioCacheUpdater under the
                        // tagged map name; its SAVED, CANCELLED or ERROR reply reaches
                        // AudioCacheUpdaterReceiver. A null tag makes sendSetDownloaded send
                        // nothing.
                        String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.TO_PATH");
                        sendSetDownloaded(cacheFileName, uri, fileName, intent);
                    }
                }
            }
            if ("com.selmevia.dnbradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (active || cacheMap.contains(uri))) {

                    //update the notification for downloading:
                    long bytes      = intent.getLongExtra("com.selmevia.dnbradio.extra.PROGRESS_BYTES", 0);
                    // A missing extra gives 0 for either count.
                    long totalBytes = intent.getLongExtra("com.selmevia.dnbradio.extra.TOTAL_BYTES", 0);

                    String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.TO_PATH");
                    if (fileName != null) {
                        // Only the last path segment is shown in the notification text.
                        fileName = baseName(fileName);
                    } else {
                        fileName = "";
                    }

                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    Notification note = notificationBuilder
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)bytes, false)
                            .build();
                    // Uses the id passed to startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }
            if ("com.selmevia.dnbradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (active || cacheMap.contains(fromUri))) {

                    // A cancelled download counts as finished for the notification count, but only
                    // if it belongs to the active map or was queued here.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (active || isPending(fromUri)) {
                        //the downloaded item for the current map is cancelled
                        removePendingUri(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.selmevia.dnbradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selmevia.dnbradio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (active || cacheMap.contains(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.selmevia.dnbradio.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the failing URI; without
                    // one, the generic error with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        //broadcast the error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILE", fromUri);//uri that caused the error
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    // Same rule as for cancel: only downloads queued here or for the active map
                    // lower the notification count.
                    if (active || isPending(fromUri)) {
                        //the downloaded item for the current map had an error
                        removePendingUri(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //returns the part of the path after the last '/' (or '\')
    static private String baseName(String fileName) {
        // Looks for '/' first and falls back to '\\' only when there is no '/'. Examples:
        // "/data/cache/x.mp3" gives "x.mp3", "C:\\a\\b.mp3" gives "b.mp3", "dir/" gives "", and
        // null gives "".
        String name = "";
        if (fileName != null) {
            int i = fileName.lastIndexOf('/');
            if (i < 0) {
                i = fileName.lastIndexOf('\\');
            }
            if (i >= 0) {
                name = fileName.substring(i + 1);
            } else {
                name = fileName;
            }
        }
        return name;
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
     * apply writes asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    //saves the current cache map under the given file name
    final void save(String fileName) {
        // Goes through startSaver, so a null or empty name, a missing map, or a save already
        // running for this name does nothing.
        startSaver(fileName, cacheMap);
    }

    /**
     * This and the three setters below forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    public final void updateItem(String uri, int playCount, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.updateItem(uri, playCount, status);
        }
    }

    public final void setItemPriority(String uri, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(uri, priority);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    //starts downloading a uri into the cache
    //returns true if the item is already cached, already being downloaded or queued for download
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before any other validation, so a second request for a queued URI returns true
        // without queueing again; a null URI is never pending.
        if (isPending(uri)) {
            //already being downloaded
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // An item recorded as cached counts only if its file still exists; otherwise the code
            // falls through and downloads it again. With overwrite set, the existing file is
            // ignored.
            if (overwrite == false && cacheMap.isCached(uri)) {
                String fileName = cacheMap.getPath(uri);
                File file = new File(fileName);
                if (file.exists()) {
                    // Switches the item to READY, then announces that the cached copy is used.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);//turn to the READY state
                    broadcastAlreadyInCache(uri, fileName);
                    return true;
                }
            }

            // With no network nothing is queued and the method returns false, leaving the item's
            // status unchanged.
            if (NetworkChecker.isAvailable()) {//do not allow download when network is unavailable

                //--- queue the download ---//

                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                //check that directory exists, or else we cannot download
                File directory = new File(cacheMap.getDirectory());
                // mkdirs creates any missing parents and does nothing if the directory already
                // exists.
                directory.mkdirs();

                String fileName = cacheMap.generateFileName(uri);
                // The generated name is stored before the intent is built, so getPath on the next
                // lines returns the full destination path.
                cacheMap.setFileName(uri, fileName);//store fileName in cacheMap

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selmevia.dnbradio.extra.FROM_URI", uri);
                intent.putExtra("com.selmevia.dnbradio.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.selmevia.dnbradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selmevia.dnbradio.extra.AUTOPLAY", autoplay);//whether it should signal the Player when the file has finished downloading
                // This tag is what FileDownloaderReceiver later compares with currentFileName to
                // decide whether the result belongs to the active map.
                intent.putExtra("com.selmevia.dnbradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.selmevia.dnbradio.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.selmevia.dnbradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                //a forced download replaces the file that is already there
                intent.putExtra("com.selmevia.dnbradio.extra.OVERWRITE", overwrite);

                // MIME types the downloader is told to refuse; here only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.selmevia.dnbradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                //show a notification for downloading
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                Notification note = notificationBuilder
                        .setContentText("")
                        .build();
                // Raises activeDownloads and goes foreground before the downloader starts, so each
                // queued download is matched by one later onDownloadFinished.
                startForegroundNotification(note);

                startService(intent);

                //another downloading process has started
                addPendingUri(uri);
                return true;
            }
        }
        // Reached when the map is gone, the URI is empty, or the network is unavailable.
        return false;
    }

    private void broadcastAlreadyInCache(String uri, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.TO_PATH", fileName);//the path of the cached file
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.TO_PATH", fileName);//the path of the file that has been deleted
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    //deletes the cached file of an item and unpins it; returns true if the item is cached
    public final boolean deleteCached(String uri) {
        // Returns false for a missing map, an empty URI, no network, or an item that is not
        // cached.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isCached(uri)) {
                    final String fileName = cacheMap.getPath(uri);
                    if (fileName != null && fileName.length() > 0) {
                        File file = new File(fileName);
                        // An existing file is deleted in the background and the item is updated
                        // only in the callback; a missing file means the item is unpinned and set
                        // to READY at once, with no DELETED broadcast.
                        if (file.exists()) {
                            AsyncFileDeleter.FileDeleteCallback deleteCallback = new AsyncFileDeleter.FileDeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setPinned(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, fileName);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fileName));
                                    }
                                }
                            };
                            new AsyncFileDeleter(deleteCallback).execute(fileName);
                        } else {
                            cacheMap.setPinned(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    // Returns true as soon as the item is cached, before any background delete has
                    // finished and even if the path is empty.
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastErrorMessage(String uri, String message) {
        //broadcast an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILE", uri);//file that caused the error
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    //queues a download
    public final boolean queueDownload(String uri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    //starts AudioCacheLoader for the given cache map file
    final void startLoader(String fileName) {
        // Refuses a name that is already loading, so two requests for the same file start one
        // loader.
        if (fileName != null && fileName.isEmpty() == false && fileName.equals(loadingFileName) == false) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selmevia.dnbradio.extra.FILENAME", fileName);
            // Set before startService so loader broadcasts for this name are matched and a repeat
            // request is refused.
            loadingFileName = fileName;
            startService(intent);
            // A load started by any caller also satisfies a pending nextFileName for the same
            // name.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";//cleanup the nextFileName if it was requested to load
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        //broadcast an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the error as not tied to a specific URI.
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILE", "");//no specific file
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheSaver results, ignoring any whose name differs from savingFileName. Each
     * outcome clears savingFileName and then loads nextFileName if it was set; only SAVED advances
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selmevia.dnbradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: a change at 1000 and this save at 1200 make hasUnsavedChanges false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    //send notification for Audio Cache saved:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    savingFileName = "";//cleanup after the saving is complete

                    //load the cache map that was requested while saving
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        // Cleared even when startLoader refused the request because that name was
                        // already loading.
                        nextFileName = "";
                    }
                }
            }
            if ("com.selmevia.dnbradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    //send a Cancelled notification:
                    broadcastCancelled(fileName);
                    savingFileName = "";//cleanup after the saving is complete

                    //load the cache map that was requested while saving
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.selmevia.dnbradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    //broadcast an error
                    broadcastError();
                    savingFileName = "";//cleanup after the saving is complete

                    //load the cache map that was requested while saving
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED for the current map switches to the loaded map, a
     * merge load folds it into the current map, and failures are reported only for the name in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selmevia.dnbradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge load never becomes the current map by name, and a LOADED for another
                    // file that this service is loading only ends that load.
                    if (intent.getBooleanExtra("com.selmevia.dnbradio.extra.MERGE_AND_DELETE", false)) {
                        // A merge counts as a change and is announced only if mergeAndDelete found
                        // the loaded map in the registry; loadingFileName is not touched here.
                        if (mergeAndDelete(fileName)) {//adding CacheMap items to the main cache map and deleting the CacheMap
                            lastChangeTime = System.currentTimeMillis();

                            //send notification for Audio Cache Loaded:
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        //loaded cache map is merged with the current active map
                        switchCacheMap(fileName, true);

                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";//cleanup the nextFileName if it was requested to load
                        }

                        // switchCacheMap adopts the registered map for this name and, with
                        // addToAll true, merges the previous map into it; if none is registered it
                        // installs an empty map and calls startLoader, which is refused because
                        // loadingFileName is reset only below.
                        lastChangeTime = System.currentTimeMillis();

                        //send notification for Audio Cache Loaded:
                        broadcastLoaded(fileName);
                        loadingFileName = "";//cleanup after the load is complete
                    } else if (fileName.equals(loadingFileName)) {
                        //the loaded cache map is registered under its name, the current one stays
                        broadcastLoaded(fileName);
                        // Another name that this service was loading: the current map stays as it
                        // is and only the load is ended.
                        loadingFileName = "";//cleanup after the load is complete
                    }
                }
            } else if ("com.selmevia.dnbradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                // A cancel for a name other than loadingFileName is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    //send a Cancelled notification:
                    broadcastCancelled(fileName);
                    loadingFileName = "";//cleanup after the load is complete
                }
            } else if ("com.selmevia.dnbradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                if (intent.getBooleanExtra("com.selmevia.dnbradio.extra.MERGE_AND_DELETE", false)) {
                    // Merge loads leave loadingFileName unchanged here; a normal load of a missing
                    // file is reported only if it matches loadingFileName.
                    markNotFound(AudioCacheService.this, fileName);//mark it not found to prevent merge and delete tries for non-existent cache files
                } else {
                    //broadcast an error
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";//cleanup after the load is complete
                    }
                }
            } else if ("com.selmevia.dnbradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selmevia.dnbradio.extra.FILENAME");
                // Merge failures produce no broadcast and leave loadingFileName as it is.
                if (intent.getBooleanExtra("com.selmevia.dnbradio.extra.MERGE_AND_DELETE", false)) {
                    //merge and delete errors are not reported
                } else {
                    //broadcast an error
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";//cleanup after the load is complete
                    }
                }
            }
        }
    }

    //merges the current cache map into the cache map loaded from fileName, makes it the current one and deletes its file
    private boolean mergeAndDelete(String fileName) {
        // Refuses the current map's own name, since merging a map into itself makes no sense.
        if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == false) {
            // Works only with a map the loader has registered under fileName; if there is none,
            // returns false and nothing changes.
            AudioCacheMap fileCacheMap = getCacheMap(fileName);
            if (fileCacheMap != null) {
                fileCacheMap.deleteCallback = deleteCallback;
                fileCacheMap.cacheListener = cacheListener;
                if (fileCacheMap != cacheMap && cacheMap != null) {
                    fileCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = fileCacheMap;
                // Registered under currentFileName, not fileName, so the merged map takes over the
                // current name while currentFileName itself stays the same.
                registerCacheMap(currentFileName, cacheMap);

                //delete the saved file of the merged cache map
                final File file = getFileStreamPath(fileName);
                final String filePath = file.getAbsolutePath();

                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {

                        }
                    }).execute(filePath);
                }

                // Marking the name as not found is done whether or not the file existed.
                markNotFound(this, fileName);

                //unregister the merged cache map
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    // After removal the merged map is reachable only under currentFileName.
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles replies from AudioCacheUpdater to sendSetDownloaded. KEY holds the downloaded URI,
     * and only URIs still pending here lower the notification count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selmevia.dnbradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.selmevia.dnbradio.extra.PATH");

                    if (intent.getBooleanExtra("com.selmevia.dnbradio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selmevia.dnbradio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                //instructing Player to play
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignored
                            }
                        }
                    }

                    // Read before removal, since removePendingUri makes isPending false;
                    // DOWNLOADED is broadcast either way.
                    boolean hasDownload = isPending(key);
                    if (hasDownload) {
                        removePendingUri(key);
                    }
                    broadcastDownloaded(key, path);
                    if (hasDownload) {
                        onDownloadFinished();
                    }
                }
            } else if ("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selmevia.dnbradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean hasDownload = isPending(key);
                    if (hasDownload) {
                        removePendingUri(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.selmevia.dnbradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selmevia.dnbradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean hasDownload = isPending(key);
                    if (hasDownload) {
                        removePendingUri(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFileName; an empty name or a save already running for it makes startSaver
     * do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * The saver intent carries only the name, so the map is first published in the static registry
     * under that name for the saver to find.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && fileName.equals(savingFileName) == false) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);//update the cacheMap for saving
            intent.putExtra("com.selmevia.dnbradio.extra.FILENAME", fileName);
            // Set before the saver starts so its result broadcast is matched and a second save for
            // the same name is refused.
            savingFileName = fileName;
            // Started as a foreground service so it can run when the app is in the background on
            // Android O and above.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    //gets a registered Cache Map, or null if it is not there
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * This getter and the two path getters below return "" when no current map exists.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    public final String getCacheFileName(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFileName(key);
        }
        return path;
    }

    public final String getCachePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    //isCached
    public final boolean isCached(String uri) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(uri);
        }
        return isCached;
    }

    //contains
    public final boolean hasItem(String uri) {
        boolean hasItem = false;
        if (cacheMap != null) {
            hasItem = cacheMap.contains(uri);
        }
        return hasItem;
    }

    //getItem
    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() instead of null when the service has no map.
        CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(uri);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Makes the map registered under fileName current. With none registered, an empty map is
     * registered, installed at once and filled by a load that startLoader starts unless one for
     * that name is running. With one registered, addToAll merges the previous current map into it.
     */
    final void switchCacheMap(String fileName, boolean addToAll) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            newMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);//initialize the newMap with a default capacity
            newMap.cacheListener = cacheListener;
            registerCacheMap(fileName, newMap);

            startLoader(fileName);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.cacheListener = cacheListener;
            if (addToAll) {
                if (newMap != cacheMap && cacheMap != null) {
                    newMap.mergeFrom(cacheMap);
                }
            }
        }
        // The map and its name change together, so later downloads are tagged with the new name.
        cacheMap = newMap;
        currentFileName = fileName;
    }

    /**
     * One bound client's listener; each setCacheListener call replaces it, and null stops
     * forwarding.
     */
    private CacheListener listener;

    //a bound client's listener for status changes, or null
    public final void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Given to every map this service adopts. Each change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, rebroadcasts the status by enum name with the URI, and then forwards
     * the change to the bound listener if one is set.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.selmevia.dnbradio.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.selmevia.dnbradio.extra.STATUS", status.name());//status of the item
            broadcastIntent.putExtra("com.selmevia.dnbradio.extra.FILE", uri);//uri that has the changed status
            localBroadcaster.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
}
