/*
 * Exercises how the playlist manager keeps, saves, reloads and refreshes the screen's playlist, as
 * the screen and manager run together under AppHost. In launch, a local receiver records every
 * manager broadcast in heard, and the launch's own broadcasts are cleared. Tests press refresh,
 * leave and come back, or send load and save intents directly, then run host.runUntilIdle so the
 * manager's work finishes before checking heard, the shown playlist and the saved file. Refresh
 * reads a playlist file served by a small HTTP server on port 8000 of this machine.
 */
package com.lorrerel.jimi_hendrix;

import static com.lorrerel.jimi_hendrix.Audio578426_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Keeping, refreshing and reloading the playlist: the screen and the manager as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The file the screen's playlist is saved to and loaded from in the app's files directory.
     */
    private static final String FILE = "Audio578426_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Manager broadcasts, as ACTION or ACTION:STATUS. */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio578426> controller;
    private Audio578426 screen;
    private MenuItem refresh;

    @Before
    public void launch()
    {
        host = AppHost.install();
        final IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        for (String s : new String[] { "LOADED", "NOT_LOADED", "EXPANDED", "SAVED" })
            filter.addAction(BROADCAST_PREFIX + "PLAYLIST_" + s);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String status = intent.getStringExtra(EXTRA_STATUS);
                // The action minus its prefix, with ":" and the status added when there is one;
                // for example PLAYLIST_NOT_LOADED:STALE.
                heard.add(intent.getAction().substring(BROADCAST_PREFIX.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        controller = host.launch(Audio578426.class);
        screen = controller.get();
        // The refresh item's action view stays expanded while a refresh is under way, which is
        // what the tests check.
        refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Launching already loads or expands the playlist, so those broadcasts are dropped before
        // each test.
        heard.clear();
    }

    private Playlist shown()
    {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void comeBack()
    {
        heard.clear();
        // restart and resume run the screen's restart, start and resume callbacks, which is where
        // it loads the playlist again.
        controller.restart().resume();
        host.runUntilIdle();
    }

    /** The station on this machine, port 8000: its .pls lists the entries given, answered once hold has run. */
    private static HttpServer station(Supplier<String> entries, Runnable hold) throws IOException
    {
        // The fixed port matches the addresses in the screen's playlist. Creating the server
        // throws if the port is already taken.
        final HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/listen.pls", e ->
        {
            // hold runs on the server's thread before the response is sent, so a test can delay
            // the reply. The entries are read on each request, so a test can change them between
            // refreshes.
            hold.run();
            final byte[] body = ("[playlist]\n" + entries.get()).getBytes(UTF_8);
            e.sendResponseHeaders(200, body.length);
            try (OutputStream out = e.getResponseBody())
            {
                out.write(body);
            }
        });
        station.start();
        return station;
    }

    @Test
    public void refreshRebuildsTheListKeepingThePlayingTrackAndSavesIt() throws Exception
    {
        // Ten-minute tracks keep the playing stream from ending during the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final String[] pls = { "File1=http://localhost:8000/a\n" };
        final HttpServer station = station(() -> pls[0], () -> { });
        try
        {
            screen.onOptionsItemSelected(refresh);
            host.runUntilIdle();
            // After the first refresh, row 3 is the station's only stream, a, and this starts it.
            screen.onItemClick(3);
            host.runUntilIdle();
            // The station now lists another stream ahead of the one playing.
            pls[0] = "File1=http://localhost:8000/b\nFile2=http://localhost:8000/a\n";
            final Playlist before = shown();
            // Deleting the file makes the saved file checked below come from this refresh.
            screen.deleteFile(FILE);
            heard.clear();
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.runUntilIdle();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
            assertNotSame(before, shown());
            assertSame(shown(), host.service(AudioService.class).getPlaylist());
            // The station now gives b then a, so a moves from row 3 to row 4. The current index
            // follows the playing track there rather than staying at 3.
            assertEquals(4, shown().getCurrentIndex());
            assertTrue(screen.getFileStreamPath(FILE).exists());
        }
        finally
        {
            station.stop(0);
        }
    }

    @Test
    public void cancelWhileExpandingKeepsThePlaylist() throws Exception
    {
        final Playlist before = shown();
        // The station's .pls is held until the CANCEL has reached the manager.
        final HttpServer station = station(() -> "File1=http://localhost:8000/stream\n", () ->
        {
            // The hold runs on the server's thread. It posts the cancel to the main looper and
            // spins, for up to ten seconds, until the manager's expander reports itself cancelled,
            // so the reply only arrives after the cancel.
            final Object manager = host.service(Audio578426_PlaylistManager.class);
            new Handler(Looper.getMainLooper()).post(() -> app.startService(new Intent(ACTION_CANCEL, null, app, Audio578426_PlaylistManager.class)));
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                 && !((Playlist.PlaylistExpander) ReflectionHelpers.getField(manager, "playlistExpander")).isCancelled(); )
                Thread.yield();
        });
        try
        {
            screen.onOptionsItemSelected(refresh);
            host.runUntilIdle();
        }
        finally
        {
            station.stop(0);
        }
        // A cancelled expansion sends only the error: no expanded or saved broadcast, and the
        // screen keeps its playlist.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", heard.toString());
        assertSame(before, shown());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesAndComingBackLoadsAFreshFileAndExpandsAStaleOne() throws Exception
    {
        // Repeat is stored first so that each reload can be checked to keep it.
        app.getSharedPreferences("com.lorrerel.jimi_hendrix.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Ages in ms: 0 leaves the file fresh, 90000000 makes it 25 hours old, and -3600000 puts
        // it an hour in the future. Only the fresh file loads; the other two are STALE and get
        // expanded.
        for (long age : new long[] { 0, 90000000L, -3600000L })
        {
            screen.deleteFile(FILE);
            // Leaving the screen saves the playlist file, which is then rewritten with its
            // timestamp moved back by age.
            controller.pause().stop();
            host.runUntilIdle();
            final Path path = screen.getFileStreamPath(FILE).toPath();
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
            Files.write(path, json.put("timestamp", json.getLong("timestamp") - age).toString().getBytes(UTF_8));
            comeBack();
            assertEquals(age == 0 ? "[PLAYLIST_LOADED, PLAYLIST_SAVED]" : "[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown().repeatMode);
        }
        controller.pause().stop();
        host.runUntilIdle();
        // With the manager's stored status set to EXPANDED, coming back expands rather than
        // loading the file.
        app.getSharedPreferences(PREFERENCES_FILE_NAME, 0).edit().putString("STATUS", "EXPANDED").commit();
        comeBack();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
    }

    private void send(String action, String filename)
    {
        app.startService(new Intent(action, null, app, Audio578426_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename));
        host.runUntilIdle();
    }

    @Test
    public void errorsCarryTheirStatus() throws Exception
    {
        // Clearing the current playlist during the refresh makes the expansion fail with
        // ERROR_EXPANDING and collapses the refresh item. Leaving afterwards still saves, giving
        // PLAYLIST_SAVED.
        screen.onOptionsItemSelected(refresh);
        setCurrentPlaylist(null);
        host.runUntilIdle();
        assertFalse(refresh.isActionViewExpanded());
        controller.pause().stop();
        host.runUntilIdle();
        // A full disk: the save fails and leaves no file open.
        Files.createSymbolicLink(screen.getFileStreamPath("full.json").toPath(), Paths.get("/dev/full"));
        send(ACTION_SAVE, "full.json");
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals("/dev/full", fd.getCanonicalPath());
        // Saving with no playlist fails with ERROR_SAVING. Loading with no filename fails with
        // ERROR_LOADING. A missing file gives NOT_FOUND. The truncated JSON gives
        // NOT_LOADED:ERROR_LOADING, which is also the status left stored at the end.
        setCurrentPlaylist(null);
        send(ACTION_SAVE, "x.json");
        send(ACTION_LOAD, null);
        send(ACTION_LOAD, "missing.json");
        Files.write(screen.getFileStreamPath("bad.json").toPath(), "{\"timestamp\":".getBytes(UTF_8));
        send(ACTION_LOAD, "bad.json");
        assertEquals("[ERROR:ERROR_EXPANDING, PLAYLIST_SAVED, ERROR:ERROR_SAVING, ERROR:ERROR_SAVING, ERROR:ERROR_LOADING, "
                     + "PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:ERROR_LOADING]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(screen));
    }
}
