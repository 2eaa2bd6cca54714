/*
 * Launches Audio578426 through AppHost and checks which playlist broadcasts it sends and what it
 * shows. The first test starts with no saved playlist and expects the playlist expanded and saved.
 * The second plays a track and lets the screen go, then moves AudioService on by itself. It checks
 * that a second launch loads the saved file and takes up the service's track. listenToManager
 * records each broadcast's action suffix in arrival order.
 */
package com.lorrerel.jimi_hendrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest
{
    private static final String BROADCAST = "com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.";

    private final List<String> managerBroadcasts = new ArrayList<>();

    /**
     * Call before the launch so the screen's first broadcasts are caught. An intent matches a
     * filter only if all its categories are listed there, so CATEGORY_DEFAULT lets intents that
     * carry it through.
     */
    private void listenToManager()
    {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
        {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the suffix: an action ending in broadcast.PLAYLIST_LOADED is recorded
                // as PLAYLIST_LOADED.
                managerBroadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    private static String text(Audio578426 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheTracksSavesThemAndShowsIdleControls()
    {
        // commit() writes the modes before launch. Shuffle on and repeat off is what the indicator
        // colours below check: the primary colour for active shuffle, the secondary one for
        // repeat.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrerel.jimi_hendrix.AudioActivity", 0).edit()
                          .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        listenToManager();
        final Audio578426 activity = AppHost.install().launch(Audio578426.class).get();

        // No playlist file exists yet, so loading fails first and expanding follows.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
        // The .pls entry is left out: no station runs during tests.
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(activity.getFileStreamPath("Audio578426_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio578426_PlaylistManager.readStatus(activity));

        assertEquals("Tracks", activity.getSupportActionBar().getTitle());
        assertEquals("No track selected", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // The controls take the toolbar's colours: its background, its primary text colour for
        // active controls and its secondary one for inactive modes.
        assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                     ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // An alpha of 0xB3 makes this white about 70% opaque.
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                     ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void startWithinADayOfTheSaveLoadsTheFile()
    {
        // Every source reports 600000 ms, ten minutes, so the playing track doesn't end during the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        final AppHost host = AppHost.install();
        final ActivityController<Audio578426> first = host.launch(Audio578426.class);
        // Picking row 0 starts playback, which brings up AudioService.
        first.get().onItemClick(0);
        host.runUntilIdle();
        // The services' connections drop, as when their process dies; leaving still unbinds both.
        for (String connection : new String[] { "serviceConnection", "cacheServiceConnection" })
            ReflectionHelpers.<ServiceConnection>getField(first.get(), connection).onServiceDisconnected(null);
        // Destroying the activity still unbinds both connections after their disconnect, as the
        // next line checks.
        first.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // The idle run unbinds the services; AudioService must still be running afterwards for the
        // lines below.
        host.runUntilIdle();
        // The service goes on to the next track while the screen is away.
        final AudioService service = host.service(AudioService.class);
        // An explicit intent with the service's next action, sent from the application and not
        // from the screen.
        RuntimeEnvironment.getApplication().startService(new Intent(service.getNextAction(), null, service, AudioService.class));
        host.runUntilIdle();

        listenToManager();
        final Audio578426 activity = host.launch(Audio578426.class).get();

        // The saved file is read, so no expansion follows.
        assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertFalse(Audio578426_PlaylistManager.isLoadingOrExpanding(activity));
        // Index 1: the second launch shows the track the service moved to while no screen was up.
        assertEquals(1, ((PlaylistAdapter) recycler.getAdapter()).playlist.getCurrentIndex());
        activity.findViewById(R.id.next).performClick();
        host.runUntilIdle();
        assertEquals("Station File", service.getNowPlayingText());
    }
}
