/*
 * Robolectric tests for the screen's context menu and its track info entry. A local HTTP server
 * answers /7.html: each request is counted in asked, held until gate opens, then answered with
 * page, so tests choose the reply and can keep a lookup running. menu, pick, info and shown chain
 * together a long press, a click on the first menu entry, the progress dialog and the info dialog;
 * shown joins the dialog's title and visible sections with '|'. launchWithStreams swaps in two
 * live streams on that server, and lookup runs the lookup task directly.
 */
package com.lorrerel.jimi_hendrix;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The info dialog's stream text uses the platform line separator, so the expected strings are
     * built with it.
     */
    private static final String LS = System.getProperty("line.separator");

    private HttpServer server;
    /** What the test station's /7.html answers, once gate is open. */
    private volatile String page = "";
    /**
     * Volatile because the test thread sets these and the server's handler thread reads them; a
     * count of 0 lets every request through at once.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private final AtomicInteger asked = new AtomicInteger();
    private AppHost host;
    private Audio578426 activity;

    @Before
    public void setUp() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            try
            {
                // Held until a test counts the gate down, or for at most 20 seconds, and then
                // answered anyway.
                gate.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        // Releases any request still held, so its handler ends before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void launch()
    {
        host = AppHost.install();
        activity = host.launch(Audio578426.class).get();
    }

    /** Launches the screen with two live streams, A and B, of the test station, as an expansion gives them. */
    private void launchWithStreams()
    {
        launch();
        Audio578426_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("live", "Live")
                .setTracks(new String[] { url("/a"), url("/b") }, new String[] { "A", "B" }, new String[] { "", "" },
                           new String[] { "stream", "stream" }).build());
        // Announcing the expansion makes the screen show the new current playlist before any row
        // is long-pressed.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio578426_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        host.runUntilIdle();
    }

    /** Long-presses a row: the context menu shown. */
    private AlertDialog menu(int row)
    {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press opened the context menu as a dialog, now the latest one; the row must be
        // laid out for its view holder to exist.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row's track info entry; the progress dialog shown. */
    private Dialog pick(int row)
    {
        // Entry 0 is the track info entry, which is group 6, first in the list that groups
        // reports.
        shadowOf(menu(row).getListView()).performItemClick(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row's track info: what the info dialog shows. */
    private String info(int row)
    {
        pick(row);
        return shown();
    }

    /** Lets the lookup end: the info dialog's title and shown sections. */
    private String shown()
    {
        host.runUntilIdle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Once the lookup has ended, the info dialog must be the latest dialog and be showing.
        assertTrue(dialog.isShowing());
        final StringBuilder s = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
        {
            final TextView text = (TextView) dialog.findViewById(id);
            // Hidden sections are left out. For example, "Station File|1967|..." means title, year
            // and description are shown, while artist and album are hidden.
            if (text.getVisibility() == View.VISIBLE)
                s.append('|').append(text.getText());
        }
        return s.toString();
    }

    private static String groups(AlertDialog menu)
    {
        final ListView list = menu.getListView();
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            groups.add(((MenuItem) list.getItemAtPosition(i)).getGroupId());
        // Dismissed so that the next menu call reads its own dialog as the latest.
        menu.dismiss();
        return groups.toString();
    }

    @Test
    public void contextMenuHasTheTitleAndRingtoneOnlyWithTelephony()
    {
        launch();
        assertEquals("Morning Tone", shadowOf(menu(0)).getTitle());
        // Groups 1 to 4 follow the track info entry; SetRingtoneTest picks group 1 for the
        // ringtone, 2 for the notification and 3 for the alarm.
        assertEquals("[6, 1, 2, 3, 4]", groups(menu(0)));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE, group 1, the ringtone entry, is left out.
        assertEquals("[6, 2, 3, 4]", groups(menu(0)));
    }

    private String asset(String name) throws IOException
    {
        try (AssetFileDescriptor fd = activity.getAssets().openFd(name))
        {
            // Builds the same key as the transform set in assetTrackInfoShowsItsTags, so tags
            // registered under it are found when the screen opens the asset by file descriptor.
            return "asset@" + fd.getStartOffset();
        }
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws IOException
    {
        // Every file-descriptor data source becomes "asset@" plus its offset, the same key that
        // asset() builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        launch();
        ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), METADATA_KEY_TITLE, "Purple Haze");
        ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), METADATA_KEY_ARTIST, "Jimi Hendrix");
        ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), METADATA_KEY_ALBUM, "Are You Experienced");
        // The retriever throws for track2.wav's data source; that is the unreadable case checked
        // last.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset("track2.wav")), new IllegalArgumentException());

        final ProgressDialog progress = (ProgressDialog) pick(0);
        assertTrue(progress.isShowing());
        // The progress dialog shows while the lookup runs, before shown calls runUntilIdle.
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        assertEquals("Purple Haze|Jimi Hendrix|Are You Experienced|A short tone at 440 Hz, played from the app's assets.",
                     shown());
        assertFalse(progress.isShowing());
        // Unreadable tags: the playlist's title.
        assertEquals("Evening Tone|A short tone at 330 Hz, played from the app's assets.", info(1));
    }

    @Test
    public void remoteFileInfoReadsTheFileAtItsUrl()
    {
        launch();
        // Keyed by the url string from the track-files array. Only a year is set, so the title
        // comes from the playlist and artist and album stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(activity.getResources().getStringArray(R.array.Audio578426_track_files)[2],
                                                 METADATA_KEY_YEAR, "1967");
        assertEquals("Station File|1967|A recording fetched from the station's server.", info(2));
    }

    @Test
    public void liveStreamInfoComesFromTheStationStatusPage()
    {
        launchWithStreams();
        page = "<html><body>Server busy</body></html>";
        // A page without a status line gives just the stream's name and records the stream's url
        // in lastBadHtml.
        assertEquals("A", info(0));
        assertEquals(url("/a"), activity.lastBadHtml);
        // The failed stream is not asked again...
        assertEquals("A", info(0));
        // The two lookups of A made only one request; the second was never sent.
        assertEquals(1, asked.get());
        page = "<html><body>2,1,5,32,1,128,Hey Joe</body></html>";
        assertEquals("B" + LS + LS + "Hey Joe|Status: online" + LS + "Listeners: 2 current, 1 unique" + LS
                     + "Peak listeners: 5" + LS + "Maximum listeners: 32" + LS + "Bitrate: 128 kbps", info(1));
        // ...until another lookup succeeds.
        assertNull(activity.lastBadHtml);
        info(0);
        // With lastBadHtml cleared, A is asked again: A's first lookup, B's lookup and this one
        // make three requests.
        assertEquals(3, asked.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws InterruptedException
    {
        launchWithStreams();
        page = "<html><body>2,1,5,32,1,128,Hey Joe</body></html>";
        gate = new CountDownLatch(1);
        final Dialog progress = pick(0);
        // Waits up to 2000 times 5 ms, or 10 seconds, for the server to hold the request, so the
        // cancel happens mid-lookup.
        for (int i = 0; asked.get() == 0 && i < 2000; i++)
            Thread.sleep(5);
        progress.cancel();
        // Runs the cancel's main-thread work before the reply is released.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        host.runUntilIdle();
        // No info dialog follows: the latest dialog is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private StreamInfo lookup()
    {
        // Runs the lookup on this thread with a null argument. The status comes from this server's
        // /7.html even though the url's path is /stream, so the answer depends only on page.
        return new UrlMetadataTask(null).doInBackground(url("/stream"));
    }

    @Test
    public void statusLineParsing()
    {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,0,9,50,2,64,Voodoo Child, Slight Return</BODY></html>";
        final StreamInfo info = lookup();
        // Upper-case tags and a head before the body are accepted, and the title keeps its own
        // commas. The values 3,0,9,50,2,64 fill current, status, peak, maximum, unique and
        // bitrate, in that order.
        assertEquals("3 0 9 50 2 64 Voodoo Child, Slight Return", info.currentListeners + " " + info.online + " "
                     + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getName());
        page = "<html><body>3,0,9,50,2,64</body></html>";
        // Six fields with no title give null.
        assertNull(lookup());
        page = "3,0,9,50,2,64,No body";
        // A line outside a body gives null.
        assertNull(lookup());
        server.stop(0);
        // With the server stopped the request fails, which also gives null.
        assertNull(lookup());
    }
}
