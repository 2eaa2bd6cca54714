/*
 * Runs the audio cache against a local HTTP server. Each test starts the server on a free port,
 * registers a receiver that logs the cache and downloader broadcasts, installs AppHost and then
 * launches the screen. Downloads are started in three ways: through the screen's context menu, by
 * direct calls on AudioCacheService, or by explicit service intents. The tests check CacheItem
 * state, files on storage, server hits and the broadcasts seen. The server sends zeros in
 * 1000-byte chunks, so file sizes follow from the path.
 */
package com.lorrerel.jimi_hendrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache's jobs, through the launched screen and the services as AppHost runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the extra keys read from and put into the service intents here.
     */
    private static final String X = "com.lorrerel.jimi_hendrix.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as a short string: the action without the package or "broadcast.", then the
     * status and the error message when present.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The full intents, for checks on their extras.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Requests the server answered; counted on the server's threads, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    /**
     * Set on the test thread and read on the server thread, so volatile; only the slow path posts
     * it.
     */
    private volatile Runnable onSlowRequest;
    private AppHost host;
    private ActivityController<Audio578426> screen;
    private Audio578426 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Storage reported as mounted, so files can go to external storage, as copy.wav does
        // below.
        ShadowEnvironment.setExternalStorageState("mounted");
        // Each source lasts 5000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        for (String name : new String[] { "audio_cache.dat", "Audio578426_cache.dat", "other.dat" })
            AudioCacheService.registerMap(name, null);   // the registry is static: no map from another test
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            hits.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // Declared lengths match the body: 1024 × 1000 bytes for paths under /slow and 20 ×
            // 1000 for the rest. Paths under /missing get 404 with the same body, and .html paths
            // a text/html type.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 1024000 : 20000);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < (slow ? 1024 : 20); i++)
                {
                    out.write(new byte[1000]);
                    out.flush();
                    // Right after the first chunk, the slow path hands onSlowRequest to the main
                    // looper, where runUntilIdle runs it. The remaining 1023 chunks, 10 ms apart,
                    // keep the download going for over ten seconds.
                    if (slow && i == 0)
                        new Handler(Looper.getMainLooper()).post(onSlowRequest);   // cancel while it runs
                    if (slow)
                        Thread.sleep(10);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.start();
        final IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.ERROR",
                "AudioCache.broadcast.ERROR" })
            filter.addAction("com.lorrerel.jimi_hendrix." + a);
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
                final String a = intent.getAction();
                final String status = intent.getStringExtra(X + "STATUS");
                final String message = intent.getStringExtra(X + "ERROR_MESSAGE");
                // For example, AudioCache's STATUS_CHANGE with status QUEUED is recorded as
                // "AudioCache.STATUS_CHANGE QUEUED".
                seen.add(a.replace("com.lorrerel.jimi_hendrix.", "").replace("broadcast.", "") + (status != null ? " " + status : "") + (message != null ? " " + message : ""));
            }
        }, filter);
        // Installed after the receiver is registered; install() keeps the receiver, since its
        // enclosing class isn't a Context.
        host = AppHost.install();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void launch()
    {
        screen = host.launch(Audio578426.class);
        activity = screen.get();
        cache = host.service(AudioCacheService.class);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Puts a url track into the screen's playlist; returns its index. */
    private int addTrack(String url)
    {
        final Playlist playlist = host.service(AudioService.class).getPlaylist();   // the screen's, handed over
        // The row is appended straight to the items list, so its index is the last one.
        playlist.items.add(new AudioItem("Test", "", url, AudioItem.Source.URL));
        return playlist.size() - 1;
    }

    private void select(int group, int index)
    {
        // The group picks the action and the item id the row. In these tests, 11 downloads and
        // plays, 12 downloads, 13 cancels and 19 deletes; 14 to 18 drive playback.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, index, 0, "x"));
        host.runUntilIdle();
    }

    private static String urlTrack(Context context)
    {
        final String[] types = context.getResources().getStringArray(R.array.Audio578426_track_types);
        // The two arrays run in parallel; without a "url" type, indexOf gives -1 and the lookup
        // throws.
        return context.getResources().getStringArray(R.array.Audio578426_track_files)[Arrays.asList(types).indexOf("url")];
    }

    @Test
    public void firstStartMergesTheScreensCacheFileIntoAudioCacheAndSyncsTheTracks() throws Exception
    {
        final String track = urlTrack(app);
        final File copy = new File(Environment.getExternalStorageDirectory(), "copy.wav");
        assertTrue(copy.createNewFile());
        // A map under the screen's former file name records the track as downloaded at copy.wav.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setItemStatus(track, CacheItem.ItemStatus.DOWNLOADED);
        old.setPath(track, copy.getPath());
        old.write(app, "Audio578426_cache.dat");

        launch();
        // After launch, the service runs on audio_cache.dat with that entry merged in. The old
        // file is gone and its name is marked as not found.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(copy.getPath(), cache.getCachePath(track));
        assertFalse(app.getFileStreamPath("Audio578426_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio578426_cache.dat"));

        // CacheSyncTask (run on each bind) finds the downloaded copy on storage and marks it merged.
        screen.stop().start();
        // The idle run lets the work started by the rebind finish before the check.
        host.runUntilIdle();
        assertTrue(host.service(AudioCacheService.class).getItem(track).merged);
    }

    @Test
    public void downloadIsSavedToAudioCacheAndReadBackByANewService() throws Exception
    {
        launch();
        final String u = url("/a.wav");
        select(12, addTrack(u));

        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("AudioCache.STATUS_CHANGE QUEUED", "AudioCache.STATUS_CHANGE DOWNLOADING",
                "FileDownloader.PROGRESS", "AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.SAVED")));
        final CacheItem item = cache.getItem(u);
        assertTrue(item.merged);
        assertTrue(item.path.endsWith(".wav"));
        // 20000 bytes: the server's 20 chunks of 1000.
        assertEquals(20000, new File(item.path).length());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, AudioCacheMap.read(app, "audio_cache.dat").getStatus(u));
        assertTrue(AudioCacheService.wasNotFound(app, "Audio578426_cache.dat"));

        screen.stop();
        host.runUntilIdle();
        // With the screen stopped, nothing keeps the cache service, so AppHost has destroyed it.
        assertNull(host.service(AudioCacheService.class));
        // Clearing the static registry makes the next service read audio_cache.dat from disk and
        // not reuse the map in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);
        screen.start();
        host.runUntilIdle();
        assertEquals(item.path, host.service(AudioCacheService.class).getCachePath(u));
    }

    @Test
    public void downloadAndPlayStartsTheTrackWhenTheDownloadEnds()
    {
        launch();
        final int index = addTrack(url("/b.wav"));
        // Group 11: once the idle run ends, the track must be both playing and cached.
        select(11, index);

        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url("/b.wav"), player.getCurrentItem().url);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url("/b.wav")).status);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile()
    {
        launch();
        final String u = url("/slow.wav");
        final int index = addTrack(u);
        // The cancel, group 13, is picked on the main looper while the server is still sending the
        // body.
        onSlowRequest = () -> activity.onContextItemSelected(new RoboMenu(activity).add(13, index, 0, "x"));
        select(12, index);

        assertTrue(seen.contains("FileDownloader.CANCELLED"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(u).status);
        assertFalse(new File(cache.getCachePath(u)).exists());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainUnlessOverwritten()
    {
        launch();
        final String u = url("/c.wav");
        select(12, addTrack(u));
        final String first = cache.getCachePath(u);
        // Returns true for a track already cached, yet the server isn't asked again, as hits shows
        // below.
        assertTrue(cache.downloadFile(u));
        // An offline refusal, like the cached copy, leaves no "Downloading" notification up.
        final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network, the request is refused at once.
        assertFalse(cache.downloadFile(url("/f.wav")));
        shadowOf(network).setActiveNetworkInfo(online);
        host.runUntilIdle();
        // One request in all: the first download only.
        assertEquals(1, hits.get());
        assertTrue(seen.contains("AudioCache.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(u).status);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // DOWNLOAD with OVERWRITE fetches a new copy; the earlier one is deleted (DELETED).
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", u).putExtra(X + "OVERWRITE", true));
        host.runUntilIdle();
        // The second hit is the overwrite.
        assertEquals(2, hits.get());
        assertTrue(seen.contains("AudioCache.DELETED"));
        assertFalse(new File(first).exists());
        assertTrue(new File(cache.getCachePath(u)).exists());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(u).status);
        // Two SAVED broadcasts: one for the first download and one for the overwrite.
        assertEquals(2, seen.stream().filter("AudioCache.SAVED"::equals).count());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void deleteRemovesTheCachedCopy()
    {
        launch();
        final String u = url("/d.wav");
        final int index = addTrack(u);
        select(12, index);
        final String path = cache.getCachePath(u);
        assertTrue(new File(path).exists());
        select(19, index);

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(u).status);
        assertFalse(cache.getItem(u).merged);
        assertTrue(seen.contains("AudioCache.DELETED"));
    }

    @Test
    public void unreadableCacheFileRefusedTypeMissingFileUnreachableAddressAndOfflineAreErrors() throws Exception
    {
        // A five-byte file the loader can't read, so launch reports AudioCacheLoader.ERROR.
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0))
        {
            out.write(new byte[] { 0, 0, 0, 9, 1 });
        }
        launch();
        assertTrue(seen.contains("AudioCacheLoader.ERROR"));
        final String missing = url("/missing.wav");
        final String page = url("/page.html");
        final String closed;
        // Port 0 picks a free port. Closing the socket leaves nothing listening there, so the
        // download to it can't connect.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/e.wav";
        }
        // All three are accepted here and fail only later, during the idle run.
        assertTrue(cache.downloadFile(page));
        assertTrue(cache.downloadFile(closed));
        assertTrue(cache.downloadFile(missing));
        host.runUntilIdle();
        for (String u : new String[] { page, closed, missing })
            assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(u).status);
        // Each error message names its cause: the refused content type, the address that couldn't
        // be reached, and the 404 status.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("FileDownloader.ERROR ") && s.contains("text/html")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("FileDownloader.ERROR ") && s.contains("e.wav")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("FileDownloader.ERROR ") && s.contains("404")));
        // The cache passes each message on with the address that failed.
        assertTrue(received.stream().anyMatch(i -> i.getAction().endsWith("AudioCache.broadcast.ERROR")
                && missing.equals(i.getStringExtra(X + "FROM_URI")) && i.getStringExtra(X + "ERROR_MESSAGE").contains("404")));
        // No file is kept for the refused page.
        assertFalse(new File(cache.getCachePath(page)).exists());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline: refused, and not put into the cache at all.
        assertFalse(cache.downloadFile(url("/f.wav")));
        assertFalse(cache.isInCache(url("/f.wav")));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsSavedThere() throws Exception
    {
        launch();
        final String u = url("/g.wav");
        final String path = new File(cache.cacheMap.getCacheDirectory(), "g.wav").getPath();
        // FileDownloader is started directly with another cache file name, without going through
        // the running AudioCacheService.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", u)
                .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.runUntilIdle();

        assertTrue(seen.contains("AudioCacheUpdater.SAVED"));
        final CacheItem item = AudioCacheMap.read(app, "other.dat").getItem(u);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertTrue(item.merged);
        // The running service's own map doesn't get the entry.
        assertFalse(cache.isInCache(u));
    }

    @Test
    public void rowGroupsPlayPauseStopAndRestartTheTrack()
    {
        launch();
        final String track = host.service(AudioService.class).getPlaylist().getItemUrl(0);
        select(14, 0);
        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        player.seekTo(2000);
        // Status and progress are set by hand so the restart below can be seen resetting them.
        cache.setItemStatus(track, CacheItem.ItemStatus.PLAYING);
        cache.setDownloadProgress(track, 2000);
        // Group 18 restarts the track: position and progress go back to 0.
        select(18, 0);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getItem(track).progress);

        select(16, 0);
        assertTrue(player.isPaused());
        select(15, 0);
        assertTrue(player.isPlaying());
        select(17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }
}
