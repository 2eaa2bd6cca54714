/*
 * Runs an Android service that keeps a map from remote audio URIs to local cache files, hands the
 * real work to separate downloader, loader, saver and updater services, and reacts to their local
 * broadcasts. Commands arrive through onStartCommand actions or the bound AudioCacheControl
 * methods, and both paths act on the same cacheMap, pending-URL set and active-download counter.
 * The current map is also kept in a static registry keyed by cache filename, and startSaver
 * registers it there before the saver, which is sent only the filename, is started. Every status
 * change stamps lastActivityTime. When the active-download count falls to zero, the map is saved
 * if that stamp is newer than the last save, and the foreground notification is removed. Outcomes
 * go out as local broadcasts built by the reporting helpers at the end.
 */
package com.lorrerel.jimi_hendrix;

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
 * Can be driven as a started service through intent actions or as a bound AudioCacheControl, and
 * both routes share every field below.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Name of the cache file the current cacheMap belongs to, and empty until selectFile sets it.
     * Downloader broadcasts are compared with it to tell this cache's downloads from another
     * cache's, and save or load requests without a filename fall back to it.
     */
    String currentFilename = "";

    /**
     * Actions
     */
    public static final String ACTION_START = "com.lorrerel.jimi_hendrix.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.lorrerel.jimi_hendrix.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lorrerel.jimi_hendrix.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.lorrerel.jimi_hendrix.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.lorrerel.jimi_hendrix.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lorrerel.jimi_hendrix.AudioCache.action.LOAD_CACHE";

    /**
     * Parameters
     */
    public static final String EXTRA_FROM_URI = "com.lorrerel.jimi_hendrix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrerel.jimi_hendrix.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.lorrerel.jimi_hendrix.extra.ACCEPT_HEADER";
    /**
     * A PendingIntent that is sent once the file is on disk, but only when EXTRA_AUTOPLAY is also
     * true.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lorrerel.jimi_hendrix.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.lorrerel.jimi_hendrix.extra.AUTOPLAY";
    /**
     * When false, download skips the network if the map already has the URI and its file exists on
     * disk.
     */
    public static final String EXTRA_OVERWRITE = "com.lorrerel.jimi_hendrix.extra.OVERWRITE";
    /**
     * Applies to ACTION_SAVE_CACHE: the save runs only when lastActivityTime is newer than
     * lastSaveTime.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorrerel.jimi_hendrix.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "com.lorrerel.jimi_hendrix.extra.FILENAME";
    /**
     * Set in onCreate. All reporting and all four receivers go through this in-process broadcast
     * manager.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Process-wide registry of maps keyed by cache filename, shared by every instance because it
     * is static, and created lazily by the first registerMap call with a non-empty key.
     * ConcurrentHashMap refuses null values, which is why registerMap removes the key instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Filename of the load in flight, or empty. loadCache ignores a repeat request for this name,
     * and loader broadcasts for any other name are dropped.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and a load started by loadCache for the same name clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver drops a second request for this name,
     * and saver broadcasts for other names are ignored.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service is still waiting on. It rises in download, falls on each
     * finish, cancel or error for a pending URI, and is clamped at zero. Example: two downloads
     * give 2; the first DOWNLOADED brings it to 1 and the notification stays; the second brings it
     * to 0, so saveIfChanged and stopForeground run.
     */
    private int activeDownloadCount;
    /**
     * URIs whose results this service is still waiting for. The set is kept null rather than
     * empty, so every removal that empties it resets the field to null, and isPending checks for
     * null first.
     */
    private Set<String> pendingUrls;
    /**
     * Wall-clock milliseconds of the last status change or completed load or merge. It is compared
     * with lastSaveTime to decide whether the map needs saving.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver reports SAVED for the file being saved. It stays 0 until then, so
     * any earlier activity counts as a change.
     */
    private long lastSaveTime;
    /**
     * Called by statusBroadcaster after its broadcast, when not null.
     */
    private AudioCacheControl.StatusListener listener;

    public AudioCacheService() {
    }

    /**
     * Stores map under sourceKey, or removes the entry when map is null. A null or empty key does
     * nothing. The registry is created on first use, so getRegisteredMap returns null until some
     * key has been registered.
     */
    public static void registerMap(String sourceKey, AudioCacheMap map) {
        if (sourceKey != null && sourceKey.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(sourceKey, map);
                } else {
                    cacheMaps.remove(sourceKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing has ever been registered, or when the key
     * has no entry.
     */
    public static AudioCacheMap getRegisteredMap(String sourceKey) {
        if (sourceKey != null && sourceKey.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(sourceKey);
        }
        return null;
    }

    /**
     * Reads a per-key flag from the service's private preferences, stored as "notfound_" followed
     * by the key, and returns false when the flag was never written. Callers must pass a non-null
     * key, because its length is read before any null check.
     */
    static boolean wasNotFound(Context context, String sourceKey) {
        if (sourceKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + sourceKey, false);
            }
        }
        return false;
    }

    /**
     * Sets the "notfound_" flag for the key, and null or empty keys are ignored. apply() updates
     * the in-memory preferences at once and writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String sourceKey) {
        if (sourceKey != null && sourceKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + sourceKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A broadcast counts as this cache's own when its cache
     * filename equals currentFilename. Otherwise it is acted on only when cacheMap.isDownloaded
     * reports the URI. A DOWNLOADED result for another cache is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.AUDIO_CACHE_FILENAME");
            // download tags each request with currentFilename, so a match means this cache started
            // the download. Example: currentFilename "a.cache" and extra "b.cache" give false.
            boolean myFile = (intentFilename != null && intentFilename.equals(currentFilename));

            // DOWNLOADING
            if ("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marking the URI DOWNLOADING and pending means the later DOWNLOADED, CANCELLED or
                // ERROR lowers activeDownloadCount. A URI that is already pending stays in the set
                // only once.
                if (fromUri != null && fromUri.length() > 0 && (myFile || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingUrl(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            // DOWNLOADED
            if ("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (myFile || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is updated before the autoplay intent is sent and before the
                        // DOWNLOADED broadcast, so anything those trigger that reads this map sees
                        // the finished item.
                        cacheMap.setItemMerged(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            // The PendingIntent travels in the downloader's broadcast. A cancelled
                            // one is caught and ignored.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Captured before the URI is removed from pendingUrls. Afterwards
                        // isPending would return false and the counter would not be lowered.
                        boolean wasPending = myFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted are subtracted. Clamping at zero
                        // keeps extra results from driving the counter negative.
                        if (wasPending) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the file comes in from a different cache...
                    if (!myFile) {
                        // For another cache's file, starts AudioCacheUpdater with its
                        // SET_DOWNLOADED action, carrying that cache's filename, the URI as key
                        // and the local path. All three must be non-empty. The updater's reply
                        // arrives at AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.lorrerel.jimi_hendrix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied first and the three keys are put
                                // afterwards, so the explicit values win over any extras with the
                                // same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.lorrerel.jimi_hendrix.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lorrerel.jimi_hendrix.extra.PATH", toPath);
                            // startForegroundService lets the start go through when the app is in
                            // the background on newer Android versions. The started service must
                            // then call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // PROGRESS
            else if ("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (myFile || cacheMap.isDownloaded(fromUri))) {
                    // Sizes arrive as longs and are cast to int for setProgress. A missing extra
                    // gives 0, and a total of 0 yields a bar with a zero maximum.
                    long progress = intent.getLongExtra("com.lorrerel.jimi_hendrix.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lorrerel.jimi_hendrix.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification text is the part after the last slash, or after the last
                    // backslash if there is no slash; with neither, the whole path is used.
                    // Example: "/data/cache/song.mp3" gives "song.mp3".
                    String title = (toPath != null) ? toPath : "";
                    if (toPath != null) {
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            title = toPath.substring(slashPos + 1);
                        }
                    }

                    // The builder is shared, so the text and progress set here stay in it until
                    // they are changed again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED
            else if ("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (myFile || cacheMap.isDownloaded(fromUri))) {
                    // A cancelled item keeps its map entry with status CANCELLED. No broadcast is
                    // sent for a cancel; only the pending bookkeeping runs.
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    // isPending is read before the URI is removed, so a download counted by this
                    // service is subtracted exactly once.
                    if (myFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR
            else if ("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (myFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    // A message supplied by the downloader is forwarded together with the URI.
                    // Without a message, a generic error with an empty file extra is sent instead.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (myFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With the merge-and-delete flag, a loaded file other than
     * the current one is folded into the current data and then deleted. Without the flag, only a
     * load of currentFilename is accepted, and it completes the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED
            if ("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.jimi_hendrix.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!fileName.equals(currentFilename)) {

                            boolean merged = false;

                            // Looks up the map registered under fileName. When none is registered,
                            // nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap map = getRegisteredMap(fileName);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusBroadcaster;
                                // The previous current map is merged into the loaded map. The
                                // loaded map then becomes current and is registered under
                                // currentFilename, so the combined data is found under the current
                                // name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted through FileDeleteTask,
                                // and its result is ignored.
                                File file = getFileStreamPath(fileName);
                                String oldCacheName = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(success -> {
                                    }).execute(oldCacheName);
                                }

                                // Flagging the old name as not found and dropping its registry
                                // entry keeps later lookups from reusing the merged-away cache.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }

                            if (merged) {
                                // Stamping activity makes the merged map count as changed, so the
                                // next saveIfChanged writes it.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        if (fileName.equals(currentFilename)) {

                            // Adopts the map registered under this name and merges the previous
                            // current map into it, because merge is true.
                            selectFile(fileName, true);

                            if (fileName.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared last, so a new loadCache for the same name is accepted again
                            // from this point on.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // CANCELLED
            else if ("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting on is reported. Results for other names
                // are dropped.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }

            // FILE NOT FOUND
            else if ("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.jimi_hendrix.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded in preferences, where wasNotFound
                    // can read it. No broadcast is sent for it.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        // Just let the reading call know that we didn't find anything
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // ERROR
            else if ("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.jimi_hendrix.extra.MERGE_AND_DELETE", false);
                // Errors on a merge load are dropped without any broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename. Each outcome clears
     * savingFilename and then starts any queued load, so a queued load waits until the save has
     * ended one way or another.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED
            if ("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    savingFilename = "";

                    // Start load if queued
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // loadCache already clears pendingLoadFilename when the names match. The
                        // explicit clear here also covers a load that was skipped because that
                        // name was already loading.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // CANCELLED
            else if ("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    // Start load if queued
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // ERROR
            else if ("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Start load if queued
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies about files that another cache downloaded. A key this
     * service is waiting on is removed from pendingUrls and counted down like a finished download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED
            if ("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String keyString = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.KEY");
                if (keyString != null && keyString.length() > 0) {
                    String pathString = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.PATH");

                    // Autoplay is sent before any bookkeeping, and only when the reply carries
                    // both the flag and a PendingIntent.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // A pending key completes a download this service counted. Any other key only
                    // gets the DOWNLOADED broadcast.
                    if (isPending(keyString)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(keyString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(keyString, pathString);

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(keyString, pathString);
                    }
                }
            }

            // CANCELLED
            else if ("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String keyString = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.KEY");
                if (keyString != null && keyString.length() > 0) {
                    if (isPending(keyString)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(keyString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR
            else if ("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String keyString = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.KEY");
                if (keyString != null && keyString.length() > 0) {
                    if (isPending(keyString)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(keyString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared before cacheMap because field initializers run in declaration order, so cacheMap's
     * constructor gets this callback rather than null. It is also installed on every map that
     * becomes current, so map-side deletions report through the same DELETED or error broadcasts
     * as delete().
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /* The current cache map */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service, through which clients reach
        // the AudioCacheControl methods.
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the connectivity helper, the notification channel and the
     * four receivers. Each receiver is registered only while its field is null, and the filename
     * guard it pairs with is reset to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityHelper.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // one given to the builder in getNotificationBuilder. Low importance with no lights,
        // vibration or badge keeps progress updates quiet, and secret visibility hides the
        // notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so later calls never
        // write into that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attached here rather than when cacheMap is declared, because statusBroadcaster is
        // declared after cacheMap and is still null at that point in field initialization.
        cacheMap.statusListener = statusBroadcaster;

        // Start listening for downloaded files
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.jimi_hendrix.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is in the filter. The
            // category is added so that broadcasts carrying CATEGORY_DEFAULT, like the ones built
            // in this class, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Start listening for saving status
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Start listening for loading status
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Start listening for updater status
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance gets no reply to it. The
     * map's callbacks are then detached so it stops calling into this service, even though the map
     * can remain in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // Example: lastActivityTime 5000 and lastSaveTime 4000 start a save, while equal
                // times skip it when this flag is set.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(filename);
                }

            } else {
                if (action.equals(ACTION_LOAD_CACHE)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || filename.length() == 0) {
                        if (currentFilename != null && currentFilename.length() > 0) {
                            filename = currentFilename;
                        }
                    }
                    loadCache(filename);

                } else {
                    if (action.equals(ACTION_SET_ITEM)) {
                        // nothing to do

                    } else {
                        if (action.equals(ACTION_DOWNLOAD)) {
                            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            download(fromUri, overwrite, autoplay, pendingIntent);

                        } else {
                            if (action.equals(ACTION_DELETE)) {
                                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                                delete(fromUri);
                            }
                        }
                    }
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service to redeliver after
        // killing it, so unfinished requests are not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The comparison is strictly greater, so activity stamped in the same millisecond as the save
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        // file is out of date if saving hasn't started yet or
        // if this was set AFTER the save
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Saves to currentFilename. startSaver ignores an empty name, so nothing is written before
     * selectFile has set one.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Built once and reused, so every progress update modifies one notification, and
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on demand, because every removal that empties it sets the field back to
     * null.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /********************************************
     * PUBLIC API
     */

    void selectFile(String filename, boolean merge) {

        // With no registered map, a fresh empty map is registered under filename and a load is
        // started to fill it. Otherwise the existing map takes this service's callbacks, first
        // absorbs the previous current map if merge is true, and becomes current.
        AudioCacheMap map = getRegisteredMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            loadCache(filename);

        } else {
            // Replace listeners
            map.deleteCallback = deleteCallback;
            map.statusListener = statusBroadcaster;

            // Copy old data into new cache
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        // Set after the swap. download tags requests with this name, so switching files changes
        // which downloader broadcasts count as this cache's own.
        currentFilename = filename;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or a download
     * was started. Returns false for a null or empty URI, when there is no current map, or when
     * offline. Starting a download raises activeDownloadCount and puts the service in the
     * foreground before the downloader starts.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A pending URI returns before any status change, so a repeated request neither restarts
        // the download nor counts it twice.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // If overwrite is not requested, and already in cache, then don't bother downloading again
            if (!overwrite && cacheMap.contains(fromUri)) {
                // The map entry alone is not enough. If the file has gone from disk, the code
                // falls through and downloads it again.
                String cachePath = cacheMap.getPath(fromUri);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {

                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cachePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Start downloading if online
            if (ConnectivityHelper.isOnline()) {
                cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                // mkdirs creates any missing parent directories, and its result is ignored, so an
                // existing directory is fine.
                String cacheDirectory = cacheMap.getCacheDirectory();
                new File(cacheDirectory).mkdirs();
                // A new path is generated and stored even when one already existed, so both the
                // overwrite case and the missing-file case download to a path from generatePath.
                String cachePath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, cachePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                // The downloader is told to accept audio and to refuse text/html. It is also given
                // the cache filename that FileDownloaderReceiver reads back, and a timestamp.
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader's own overwrite flag is always false here, whatever overwrite
                // this method was given.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lorrerel.jimi_hendrix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Add to list of active downloads - show download notification
                Notification initialNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised and the foreground notification shown before startService,
                // so any result for this download finds the count already at one or more.
                activeDownloadCount += 1;
                startForeground(R.id.audio_download_notification, initialNotification);

                startService(downloadIntent);

                // Mark as pending so when we get a "downloaded" broadcast back from the downloader
                // we know that it was our doing and need to clean up notifications
                addPendingUrl(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map, as after onDestroy.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    public boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string instead of null when there is no current map.
     */
    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Deletes the cached file for a URI but keeps its map entry, reset to not merged and READY.
     * Returns true whenever the URI is in the map and the device is online, even if the stored
     * path is empty or the delete later fails. The outcome arrives as a DELETED or error
     * broadcast.
     */
    @Override
    public boolean delete(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (ConnectivityHelper.isOnline()) {

                if (cacheMap.contains(fromUri)) {
                    final String filePath = cacheMap.getPath(fromUri);

                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // On success the item is reset and DELETED is broadcast with the path.
                            // On failure an error naming the path is broadcast, and the item is
                            // left as it was.
                            new FileDeleteTask(success -> {
                                if (success) {
                                    cacheMap.setItemMerged(fromUri, false);
                                    cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);

                                    broadcastDeleted(fromUri, filePath);

                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }).execute(filePath);

                        } else {
                            // A file that is already missing is treated as deleted, and no
                            // broadcast is sent.
                            cacheMap.setItemMerged(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPending(String fromUri) {
        return ((pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri));
    }

    /**
     * This and the next two setters forward to the current map and do nothing once it is null.
     */
    @Override
    public void setDownloadProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setDownloadProgress(fromUri, value);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public void setItemMerged(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setItemMerged(fromUri, value);
        }
    }

    /**
     * Starts a save of the current map under filename whether or not anything changed. The
     * only-if-changed check lives in onStartCommand and saveIfChanged.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Installed as each current map's status listener. Every change stamps lastActivityTime, which
     * marks the map unsaved, then broadcasts the status name with the key and calls the optional
     * listener.
     */
    private AudioCacheControl.StatusListener statusBroadcaster = (notifyKey, status) -> {
        lastActivityTime = System.currentTimeMillis();

        // Report via local broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, notifyKey);
        broadcastManager.sendBroadcast(intent);

        // Report to a local listener
        if (listener != null) {
            listener.onStatusChanged(notifyKey, status);
        }
    };

    /**
     * The map is registered under filename before the saver starts, because only the name is sent
     * to it. A request for the name already being saved is dropped, and the saver receiver clears
     * savingFilename when that save ends.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);

                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. Results come back to
     * AudioCacheLoaderReceiver, which matches them against loadingFilename. Unlike startSaver,
     * this uses startService rather than startForegroundService.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                loadingFilename = filename;
                startService(intent);

                // Clears a queued request for the same name so that it is not started a second
                // time.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /******************************************** REPORTING */

    /**
     * Broadcast Actions
     */
    public static final String BROADCAST_LOADED = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DELETED = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.lorrerel.jimi_hendrix.AudioCache.broadcast.ERROR";


    public static final String EXTRA_STATUS = "com.lorrerel.jimi_hendrix.extra.STATUS";
    /**
     * Read from downloader ERROR broadcasts and written into this service's own error broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrerel.jimi_hendrix.extra.ERROR_MESSAGE";
    /**
     * Carries the key in status and file-error broadcasts, and an empty string in the generic
     * error.
     */
    private static final String EXTRA_FILE = "com.lorrerel.jimi_hendrix.extra.FILE";

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass the item's URI as the first argument. It goes out under
     * EXTRA_FILE beside the message.
     */
    void broadcastFileError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message, so receivers cannot tell which item
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it has started on a URI.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for this cache's own finished downloads and for updater replies about other
     * caches' files.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

}
