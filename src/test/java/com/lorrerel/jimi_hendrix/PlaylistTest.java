/*
 * Unit tests of Playlist on its own. They cover stepping through tracks with advance and
 * previousTrack under each repeat and shuffle mode, and matching by id. They cover a write and
 * reload through PlaylistLoader, and PlaylistExpander turning .pls and .m3u entries into stream
 * tracks, fetched from a local HTTP server.
 */
package com.lorrerel.jimi_hendrix;

import static com.lorrerel.jimi_hendrix.Playlist.AdvanceType.AUTOMATIC;
import static com.lorrerel.jimi_hendrix.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Builds n asset tracks t0, t1 and so on, with each name used for three of the text fields.
     * The modes are set on the expander before build, so the built playlist starts with them.
     */
    private static Playlist list(int n, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
    {
        final String[] names = new String[n];
        final String[] types = new String[n];
        for (int i = 0; i < n; i++)
        {
            names[i] = "t" + i;
            types[i] = "asset";
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.setTracks(names, names, names, types);
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes()
    {
        final Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        assertFalse(p.advance(AUTOMATIC)); // OFF stops after the last
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL)); // a manual next always wraps
        assertEquals(0, p.getCurrentIndex());
        // previousTrack from index 0 wraps back to the last track, 2.
        p.previousTrack();
        assertEquals(2, p.getCurrentIndex());
        p.previousTrack();
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One-track repeat makes an automatic advance stay on track 1. A manual advance ignores it
        // and moves on to 2.
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        p.advance(MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // All-track repeat wraps the automatic advance from the last track, 2, back to 0.
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        final Playlist s = list(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        final List<Integer> order = s.shuffleOrder;
        final List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        // The shuffle order is a permutation of every index, 0 to 4.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // Steps follow the shuffle order, not the indexes: from the last in the order, an
        // automatic advance wraps to order[0] and a manual one then goes to order[1].
        s.setCurrentIndex(order.get(4));
        s.advance(AUTOMATIC);
        assertEquals(order.get(0).intValue(), s.getCurrentIndex());
        s.advance(MANUAL);
        assertEquals(order.get(1).intValue(), s.getCurrentIndex());
        s.previousTrack();
        // Two steps back from order[1] pass order[0] and wrap to order[4].
        s.previousTrack();
        assertEquals(order.get(4).intValue(), s.getCurrentIndex());
        s.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, the last track in the shuffle order ends playback and the index stays
        // where it was.
        assertFalse(s.advance(AUTOMATIC));
        assertEquals(order.get(4).intValue(), s.getCurrentIndex());

        // Shuffle set without an order (as the screen does after a load) gets one of all tracks.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>();
        p.advance(MANUAL);
        assertEquals(3, p.shuffleOrder.size());
    }

    @Test
    public void matchesComparesPlaylistIdOnly()
    {
        final Playlist a = list(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        final Playlist b = list(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Playlists with the same id match whatever their tracks and modes, and null never
        // matches.
        assertTrue(a.matches(b));
        b.playlistId = "other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));
    }

    @Test
    public void loaderWritesThePlaylistAndLoadsItBack() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist p = list(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        // A non-ASCII artist checks that the text survives the write and the read.
        p.items.get(1).artist = "Artist \u00e9";
        p.folder = "music";
        p.setCurrentIndex(2);
        p.currentPosition = 1234;
        p.playbackState = AudioService.PlaybackState.Playing;
        final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0)))
        {
            writer.write(out);
        }
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FINISHED, loader.state);
        assertEquals(writer.timestamp, loader.timestamp);
        final Playlist q = new Playlist(loader, context);
        // Every field, including the shuffle order, current track 2 and position 1234, comes back
        // as written.
        assertEquals(Arrays.asList(p.playlistId, p.name, p.folder, p.shuffleMode, p.repeatMode, p.loadedAt, p.expandState, p.items, p.shuffleOrder, 2, 1234),
                     Arrays.asList(q.playlistId, q.name, q.folder, q.shuffleMode, q.repeatMode, q.loadedAt, q.expandState, q.items, q.shuffleOrder, q.currentTrack, q.currentPosition));
        // Playing was written, but the rebuilt playlist always starts Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, q.playbackState);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    @Test
    public void addTracksExpandsPlsAndM3uAndLeavesOutWhatItCantFetch() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.pls", e -> reply(e, "[playlist]\nNumberOfEntries=2\nFile1=http://s/1\nTitle1=One\nFile2=http://s/2\n"));
        server.createContext("/b.m3u", e -> reply(e, "#EXTM3U\n#EXTINF:-1,Three\nhttp://s/3\n"));
        server.start();
        try
        {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            // Assets pass through as they are. a.pls gives two streams that take the entry's name
            // and description, not Title1. none.pls has no context on the server and gets an error
            // reply, so it adds nothing. b.m3u gives one stream.
            expander.addTracks(new String[] { "a.wav", base + "/a.pls", base + "/none.pls", base + "/b.m3u" },
                               new String[] { "A", "P", "N", "M" }, new String[] { "da", "dp", "dn", "dm" },
                               new String[] { "asset", "playlist", "playlist", "playlist" });
            assertEquals(Playlist.PlaylistExpander.ExpandState.FINISHED, expander.state);
            assertEquals(Arrays.asList(new AudioItem("A", "da", "a.wav", AudioItem.Source.ASSET),
                                       new AudioItem("P", "dp", "http://s/1", AudioItem.Source.STREAM),
                                       new AudioItem("P", "dp", "http://s/2", AudioItem.Source.STREAM),
                                       new AudioItem("M", "dm", "http://s/3", AudioItem.Source.STREAM)),
                         expander.build().items);
        }
        finally
        {
            server.stop(0);
        }
    }
}
