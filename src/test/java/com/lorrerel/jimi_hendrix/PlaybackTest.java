/*
 * Drives the launched playlist screen and AudioService together under Robolectric. In launch,
 * ShadowMediaPlayer is hooked so that every data source asked for and every player created are
 * recorded in order. A local receiver turns the service's state, position and error broadcasts
 * into strings in events. The helpers tap rows, click views or menu items, or advance the main
 * looper's clock, and each ends with host.runUntilIdle so the service and the screen settle before
 * the assertions. Tests then check the views, the service, the stored preferences and the recorded
 * sources and events.
 */
package com.lorrerel.jimi_hendrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playback jobs from the launched screen through AudioService, the decoder being ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Prefixes joined to names such as STATE_CHANGED or SEEK_POSITION to form the service's
     * broadcast actions and extras.
     */
    private static final String B = "com.lorrerel.jimi_hendrix.broadcast.";
    private static final String X = "com.lorrerel.jimi_hendrix.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states, POSITION_CHANGED and ERROR as they arrive. */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry each time a player asked for media info, so the size counts how many tracks were
     * loaded. For example, tap, next and prev give three.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Read each time a source is loaded, not at launch, so setting it in a test changes every
     * track loaded afterwards. The repeat test sets it to 1000 so tracks end within idle(1000).
     */
    private int duration = 5000;
    /**
     * Zero lets preparation finish straight away, so Preparing is followed by Playing. A negative
     * value leaves the player unprepared, as the error test needs.
     */
    private int preparationDelay = 0;
    private AppHost host;
    private Audio578426 screen;
    private AudioService service;

    @Before
    public void launch()
    {
        // The provider is a lambda that reads the fields when each source is loaded, which is why
        // later changes to duration and delay take effect.
        ShadowMediaPlayer.setMediaInfoProvider(ds ->
        {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(duration, preparationDelay);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = AppHost.install();
        final IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "POSITION_CHANGED");
        filter.addAction(B + "ERROR");
        // A filter must hold every category an intent carries to match it. Adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A state broadcast is logged as its state name. Any other broadcast is logged as
                // the action name, "=", the seek position (-1 if absent), then the error message
                // (the text null if absent). This gives, for example, POSITION_CHANGED=3000null or
                // ERROR=-1Cannot play Station File.
                final String state = intent.getStringExtra(X + "STATE");
                events.add(state != null ? state : intent.getAction().substring(B.length()) + "="
                        + intent.getIntExtra(X + "SEEK_POSITION", -1) + intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);
        screen = host.launch(Audio578426.class).get();
        service = host.service(AudioService.class);
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so these
        // helpers only work on rows on screen; any other row throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String mark(int position)
    {
        // The row's state is read from its content description. String.valueOf turns a missing one
        // into the text null rather than throwing.
        return String.valueOf(row(position).findViewById(R.id.playlist_row_state).getContentDescription());
    }

    private void tap(int position)
    {
        row(position).performClick();
        host.runUntilIdle();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.runUntilIdle();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        host.runUntilIdle();
    }

    private void idle(long ms)
    {
        // Moves the main looper's clock forward by ms and runs what falls due, so playback
        // advances. For example, 2500 ms shows 0:02 because the display drops the partial second.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.runUntilIdle();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String pref(String key)
    {
        // Returns the string the screen stored under key, or null when nothing was stored.
        return app.getSharedPreferences("com.lorrerel.jimi_hendrix.AudioActivity", 0).getString(key, null);
    }

    private String shared()
    {
        // getNextStartedActivity removes the intent it returns, so each call sees the share
        // started since the previous one. It throws if nothing was started.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void holdAnotherPlaylist()
    {
        // Puts a one-track playlist with id other, all its fields the empty string, into the
        // service, so the screen's own playlist is no longer the one being played.
        final String[] one = { "" };
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").setTracks(one, one, one, one).build());
    }

    private static String head(FileInputStream in, long offset)
    {
        // A positional channel read leaves the stream's position alone. Bytes past a short read
        // stay zero, so the text always lists 64 numbers.
        final ByteBuffer bytes = ByteBuffer.allocate(64);
        try
        {
            in.getChannel().read(bytes, offset);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
        return Arrays.toString(bytes.array());
    }

    @Test
    public void tappedRowPlaysFromItsAssetOrItsAddress() throws IOException
    {
        // The decoder's source is named by the first bytes it reads (the stream is left open: it
        // would close the player's descriptor).
        DataSource.setFileDescriptorTransform((fd, offset) -> head(new FileInputStream(fd), offset));
        // Row 1 is an asset track. With no preparation delay, the service goes from Preparing
        // straight to Playing.
        tap(1);
        assertEquals("[Preparing, Playing]", events.toString());
        final byte[] asset = new byte[64];
        // readFully throws if the asset is shorter than 64 bytes. The source must equal exactly
        // the asset's first bytes as text.
        new DataInputStream(app.getAssets().open("track2.wav")).readFully(asset);
        assertEquals(DataSource.toDataSource(Arrays.toString(asset)), sources.get(0));
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the track duration the provider gave, 5000 ms.
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(app.getString(R.string.playlist_row_playing), mark(1));

        tap(2);
        // Row 2 is a stream, so the player's source is its address rather than file bytes.
        assertEquals(DataSource.toDataSource("http://localhost:8000/files/track3.wav"), sources.get(1));
        assertEquals("Station File", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesAnotherRowRestartsStopClears()
    {
        click(R.id.play); // no current track yet: the first one
        idle(2000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after pausing, the current time blinks off.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals("[Preparing, Playing, Paused, Playing]", events.toString());
        assertEquals("Morning Tone", text(R.id.track_title));
        // Resuming keeps the 2000 ms already played instead of restarting.
        assertTrue(service.getPosition() >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.pause);
        tap(1);
        // Indexes 4 to 6 follow the four events checked above. Tapping a row while paused starts
        // that row again from the beginning.
        assertEquals("[Paused, Preparing, Playing]", events.subList(4, 7).toString());
        assertTrue(service.getPosition() < 1000);

        // Stopping resets the time display and clears the title.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPrevPlayInTheServiceOrOnlyMoveTheCursor()
    {
        tap(0);
        // Next from row 0 reaches Evening Tone and keeps playing in the service.
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));

        final Playlist own = service.getPlaylist();
        holdAnotherPlaylist();
        // With another playlist in the service, next only moves the screen's own cursor from 0 to
        // 1. The three sources all come from the tap, next and prev above, so no new track was
        // loaded.
        click(R.id.next);
        idle(100);
        assertEquals(1, own.getCurrentIndex());
        assertEquals(3, sources.size());
        assertEquals(app.getString(R.string.playlist_row_playing), mark(1));
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        tap(0);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.runUntilIdle();
        // Events 0 and 1 are Preparing and Playing, so the seek is the third event.
        assertEquals("POSITION_CHANGED=3000null", events.get(2));
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleIsStoredColouredAndNextFollowsTheSharedOrder()
    {
        final ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // An opaque white filter marks shuffle as on. The dimmer filter checked below marks it as
        // off.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), indicator.getColorFilter());
        // Tapping the track second in the shuffle order makes next move to the third in that
        // order, not to the next row.
        final List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(1));
        click(R.id.next);
        assertEquals(order.get(2), (Integer) service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(order.get(2)), service.getCurrentItem());

        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN), indicator.getColorFilter());
    }

    @Test
    public void repeatCyclesAndDecidesTheTrackEnd()
    {
        // One-second tracks end on each idle(1000).
        duration = 1000;
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tap(1);
        idle(1000);
        // With one-track repeat, the finished track is loaded again, giving a second source for
        // the same row.
        assertEquals(2, sources.size());
        assertEquals("Evening Tone", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // Row 2 is the last track, so with all-track repeat its end wraps to row 0, Morning Tone,
        // and playback continues.
        tap(2);
        idle(1000);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, row 1 ends into row 2. When row 2 ends there is no next track, so the
        // service stops.
        tap(1);
        idle(1000);
        assertEquals("Station File", service.getNowPlayingText());
        idle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // The menu items set each repeat mode directly, whatever the current one.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
    }

    @Test
    public void unplayableTrackShowsTheErrorAndStops()
    {
        // A negative delay keeps the player preparing, so the error arrives before any Playing
        // event.
        preparationDelay = -1;
        tap(2);
        // The device's decoder gives up on the address.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.runUntilIdle();
        assertEquals("Cannot play Station File", text(R.id.track_title));
        // The service reports Stopped before the error broadcast. The error carries no seek
        // position, hence -1.
        assertEquals("[Preparing, Stopped, ERROR=-1Cannot play Station File]", events.toString());
    }

    @Test
    public void shareNamesThePlayingTrackElseTheCurrentOneOrTheScreenOrTheRow()
    {
        // With no track yet, the share names the screen's title.
        menu(R.id.share);
        assertEquals("Listening to Tracks", shared());
        tap(2);
        menu(R.id.share);
        // A stream's share adds its address after the title.
        assertEquals("Listening to Station File http://localhost:8000/files/track3.wav", shared());
        tap(0);
        menu(R.id.stop);
        menu(R.id.share);
        // After stopping, the share names the current track, Morning Tone, with no address because
        // it is an asset.
        assertEquals("Listening to Morning Tone", shared());
        // A context menu item with id 1 shares row 1, Evening Tone, even though row 0 is the
        // current track.
        final RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
        assertEquals("Listening to Evening Tone", shared());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndStartsTheTrack()
    {
        final Playlist own = service.getPlaylist();
        holdAnotherPlaylist();
        // The play request names the screen's playlist and track 1. With the other playlist held,
        // the service must run the pending intent to load the screen's playlist from the file
        // before starting the track.
        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", own.playlistId);
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio578426_PlaylistManager.createLoadIntent(app, "Audio578426_playlist.json"), 0));
        app.startService(play);
        host.runUntilIdle();
        assertEquals(own.playlistId, service.getPlaylist().playlistId);
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // With no file to load (NOT_FOUND) the screen expands the tracks, and the expanded list serves the start.
        holdAnotherPlaylist();
        app.deleteFile("Audio578426_playlist.json");
        // putExtra changes the same intent, so the second request starts track 0 with the same
        // playlist id and load intent.
        app.startService(play.putExtra(X + "TRACK_INDEX", 0));
        host.runUntilIdle();
        // The expanded list holds the three tracks again.
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
