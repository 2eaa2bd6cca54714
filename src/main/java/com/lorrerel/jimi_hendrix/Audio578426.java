/*
 * Runs the screen for one fixed audio playlist: it lists the tracks, drives playback through a
 * bound AudioService, and shows per-track cache state from a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Audio578426_PlaylistManager, whose result arrives as a local broadcast. Either way it lands in
 * the shared playlist field and is handed to the service when the service connects, when a track
 * is played or when a new list arrives. The service reports state, position, titles and errors by
 * local broadcast, and AudioServiceReceiver turns these into seek bar, title and button updates.
 * onStart binds both services and registers the three receivers; onStop saves the playlist,
 * unbinds and unregisters, so all of this only runs between the two. Track details use two
 * dialogs: id 3 is a progress dialog whose preparation starts a metadata task, and id 2 shows the
 * result.
 */
package com.lorrerel.jimi_hendrix;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for every control button, and as item-click and context-menu listener
 * for the PlaylistAdapter that refreshPlaylistView creates, so all user input on the screen comes
 * back through this class.
 */
public class Audio578426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    private boolean retainingConfig;
    /**
     * Set when the refresh spinner is asked for before the options menu has created the refresh
     * item; onCreateOptionsMenu replays showRefreshSpinner when it finds this true, and the flag
     * is kept in the saved bundle across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and restored from the bundle on recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable; when true the playlist is loaded through the manager on
     * create, reloaded or re-expanded on restart, and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; its OK button and cancel clear it, and a
     * restored true value makes onCreate load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    private static boolean ready = true;
    /**
     * Both are -1 when no sound request is waiting; otherwise they hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index while a permission dialog or the
     * system settings screen is open, and every ending path puts them back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind that has been
     * requested, so onStart issues no second bind and onStop knows to unbind even if the
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * Taken from the LocalBinder when the service connects and set to null in onDestroy, so every
     * use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so one instance of each is live between the two calls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh action item, found in onCreateOptionsMenu only when needRefreshAction is set;
     * null otherwise, in which case the spinner is only remembered through
     * startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Looked up again on every refreshPlaybackUi call and nulled in onStop, so the stopped-state
     * handler looks it up again itself before use.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the text last put in the track title; code compares it with the no_track string to
     * decide whether a new now-playing text may replace it, and it is saved in the bundle.
     */
    private String statusText;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These flags gate the share menu item and the ringtone, notification, alarm and share
     * context-menu entries; the ringtone entry also needs telephony.
     */
    private boolean shareOptionVisible = true;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * activeColor tints the main controls and active indicators, inactiveColor the shuffle and
     * repeat indicators when off; both start equal and are replaced by applyColorTheme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows; it is replaced when the manager loads or expands a list, and
     * when the service already holds a matching list on connect, the service's object is adopted
     * so both share one instance.
     */
    private Playlist playlist;

    private AudioCacheControl cacheSession;
    /**
     * Background reconciliation of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Flips on every blink tick; true makes the next tick show the elapsed time, false hides it.
     */
    private boolean blinkState = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
     * once, either on service connect or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, the first track is played once the service and the
     * playlist are both available, then the flag is cleared.
     */
    private boolean pendingAutoPlay;

    private int displayRotation = -1;

    /**
     * Position of this class within the activity_000_classes array, found in onCreate; -1 when the
     * class is not listed, and passed to StreamNames for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * The content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; its
     * scroll view position is saved with the instance state.
     */
    private View trackInfoView;

    /**
     * These hold what dialog 2 shows, so they can be written by a background callback, read in
     * onPrepareDialog and kept across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched; it is saved as a parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL of the last live stream whose metadata request returned no stream info; volatile because
     * it is written from the metadata callback and read on the main thread. isDifferentFromLastBad
     * uses it to skip asking that stream again.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; metadata
     * callbacks use it to update dialog fields and call showDialog there.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles this activity's playlist with the one the service already holds, then applies any
     * pending auto-play; it runs each time a bind completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            // The binder is this app's LocalBinder; the service reference it yields can be null,
            // which every later check in this method allows for.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already playing.
            refreshPlaybackUi();

            // A service already paused on this playlist resumes the blinking time display that
            // signals pause.
            if (audioService != null && isPlayingOwnPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startStatusBlink();
            }

            // With no local playlist yet, nothing is handed over here; the list is given to the
            // service later when it loads or is played.
            if (playlist != null && audioService != null)
            {
                final Playlist playlist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list, starting
                // at index 0 with no start pending.
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio578426.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }
                else if (Audio578426.this.playlist.matches(playlist))
                {
                    Audio578426.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);

                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit auto-play track wins over pendingAutoPlay; both are cleared after
                // use so the play request is sent only once per launch.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }
            // Indicators are set from the stored modes whether or not a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // Only serviceBound is cleared; serviceBinding keeps its value, so onStart does not
            // bind again but onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file, queues a merge of the per-activity
     * cache file, then starts CacheSyncTask to bring row states up to date.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceBound = true;

            final AudioCacheService service = audioCacheService;
            // If the service has a map loaded under another filename, that map is registered and
            // saved under its own name before audio_cache.dat is selected, so its entries are not
            // lost; with no map loaded, the file is simply selected.
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                if (service.cacheMap != null)
                {
                    if (!cacheFilename.equals(service.currentFilename))
                    {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0)
                        {
                            service.selectFile(cacheFilename, true);
                        }
                        else
                        {
                            // Save current cache before loading new one
                            AudioCacheService.registerMap(service.currentFilename, service.cacheMap);
                            service.saveCache(service.currentFilename);
                            service.selectFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    service.selectFile(cacheFilename, false);
                }
            }

            // The per-activity cache file is merged by AudioCacheLoader with the delete flag set,
            // unless the service has recorded it as not found or already has it as its current
            // file.
            final AudioCacheService service2 = audioCacheService;
            final String anotherAudioCacheFilename = "Audio578426_cache.dat";
            if (anotherAudioCacheFilename.length() > 0)
            {
                if (!AudioCacheService.wasNotFound(service2, anotherAudioCacheFilename))
                {
                    if (!anotherAudioCacheFilename.equals(service2.currentFilename))
                    {
                        final Intent cacheLoaderIntent = new Intent(service2, AudioCacheLoader.class);
                        cacheLoaderIntent.putExtra("com.lorrerel.jimi_hendrix.extra.FILENAME", anotherAudioCacheFilename);
                        cacheLoaderIntent.putExtra("com.lorrerel.jimi_hendrix.extra.MERGE_AND_DELETE", true);
                        service2.startService(cacheLoaderIntent);
                    }
                }
            }

            // activity must be set before execute because doInBackground reads the playlist and
            // both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio578426.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            // cacheServiceBinding stays set, so onStop still unbinds this connection.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible using blinkState;
     * startStatusBlink and stopStatusBlink schedule and cancel it through the blinker's handler.
     */
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing: the seek bar and elapsed time follow
     * getPosition, and the runnable posts itself again only while isPlaying stays true, so pausing
     * or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            // A position of -1 means none is known, so the label shows 0:00 instead of formatting
            // -1.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already showing.
     */
    private Toast toast = null;

    /**
     * Shuffle and repeat modes live in this named file. The scroll row and
     * track state use getPreferences instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.lorrerel.jimi_hendrix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the string "audio_event" by lowercasing the literal.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates; every broadcast is dropped while the
     * service is on another playlist, so a second screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingOwnPlaylist())
                return;

            if ("com.lorrerel.jimi_hendrix.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.STATE");
                intent.getIntExtra("com.lorrerel.jimi_hendrix.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the pause button and resets progress to 0:00 so the old
                    // track's position does not linger while the new one loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been nulled in onStop, so it is looked up again; a
                    // title other than the no-track message is cleared.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // refreshPlaybackUi reloads duration, position and title and restarts the
                    // one-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    // Pause shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }

                // Redraws every row so each track's playing or paused marker follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorrerel.jimi_hendrix.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from getDuration.
                    final int position = intent.getIntExtra("com.lorrerel.jimi_hendrix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.lorrerel.jimi_hendrix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track message; while stopped, any other text is
                // replaced by an empty title unless the title already shows the no-track message.
                String text = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                // While stopped, clear any text other than the no-track message
                else if (audioService != null
                         && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                         && statusText != null
                         && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.lorrerel.jimi_hendrix.broadcast.TRACK_CHANGED".equals(action)
                     && "com.lorrerel.jimi_hendrix.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.lorrerel.jimi_hendrix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorrerel.jimi_hendrix.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.lorrerel.jimi_hendrix.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the local one,
     * keeps the stored shuffle and repeat modes, and goes to the service; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced, so it tests whether the service
                // holds nothing or the old list; only then does the service also get the new list.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes are read first and written onto the loaded list, so the user's
                // last choice wins over whatever was in the saved file.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is passed through the manager's static current-playlist slot,
                // not through the intent.
                final Playlist loadedPlaylist = Audio578426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The current track is carried over before the view is refreshed, so the
                    // highlighted row matches what the service is playing.
                    transferCurrentTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved straight away so the saved copy carries the modes just
                    // applied.
                    savePlaylist();
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingOwnPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startStatusBlink();
                    }
                }
            }
            else if ("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is built again from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio578426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferCurrentTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshSpinner();
            }
            else if (!"com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws; only the two expansion outcomes stop the refresh spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the track that is currently playing
    private void transferCurrentTrack(final Playlist newPlaylist)
    {
        // Nothing happens without a bound service; with a service whose playlist is null, the new
        // list is handed over directly without any index search.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                final Playlist current = this.playlist;
                boolean same = true;
                // The two lists count as the same when they are one object or when every listed
                // field and the current index are equal. A null current list always counts as different.
                if (current != servicePlaylist)
                {
                    if (!(current instanceof Playlist &&
                          EqualityUtils.equal(servicePlaylist.sourceType, current.sourceType) &&
                          EqualityUtils.equal(servicePlaylist.playlistId, current.playlistId) &&
                          EqualityUtils.equal(servicePlaylist.ownerName, current.ownerName) &&
                          EqualityUtils.equal(servicePlaylist.folder, current.folder) &&
                          EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                          EqualityUtils.equal(servicePlaylist.loadedAt, current.loadedAt) &&
                          EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                          EqualityUtils.equal(servicePlaylist.expandState, current.expandState) &&
                          EqualityUtils.equal(servicePlaylist.items, current.items) &&
                          EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder) &&
                          servicePlaylist.getCurrentIndex() == current.getCurrentIndex()))
                    {
                        same = false;
                    }
                }
                // Returning here also skips the hand-over below, so a service playing an unrelated
                // playlist keeps it.
                if (!same)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Find the current track by index, identity or URL
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only if the new list's item there
                    // is the track the service is actually on. Otherwise the search below starts again from -1.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        index = -1;
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentTrack.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                final String currentTrackUrl = currentTrack.url;
                                if (newPlaylist.items != null && currentTrackUrl != null)
                                {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                    {
                                        if (currentTrackUrl.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match was found the index stays -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the adapter can mark the playing or
                // paused row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for any list that is the same as the local one or that matches the
            // service's, and each hand-over also resets the service's start index.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the track at index in this activity's playlist and asks the service to play it.
     * Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(final int index)
    {
        // The local current index changes even if no play request is sent after it.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter's playlist; it only gates the request, and the index
        // sent is the one passed in.
        final AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

        if (item != null && audioService != null)
        {
            // The service takes this list with startIndex 0 and no start pending, so the
            // TRACK_INDEX extra decides which track plays.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.jimi_hendrix.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // serviceBinding stops onStart from issuing a second bind before the connection
                // arrives.
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When the bind is still pending, onServiceConnected does this refresh instead.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the view on first use and caches it; a layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(final CharSequence text) 
    {
        if (currentTimeView == null && (currentTimeView = this.findViewById(R.id.time_current)) == null) 
        {
            return;
        }
        currentTimeView.setText(text);
    }
    
    private void setTotalTimeText(final CharSequence text) 
    {
        if (totalTimeView == null && (totalTimeView = this.findViewById(R.id.time_total)) == null) 
        {
            return;
        }
        totalTimeView.setText(text);
    }
    
    /**
     * Reuses one Toast so rapid messages update a single toast. Null or empty text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the listening_to share text: title with artist, album and year in brackets, then the
     * URL if the item is shareable. For example title "Song", artist "A", no album, year "1969"
     * gives "Song (A, 1969)"; with no title the URL alone is used.
     */
    private String getListeningText(final AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) 
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) 
            {
                String titleText = title;
                final String artistName = audioItem.artist;
                final String albumName = audioItem.album;
                final String yearString = audioItem.year;
                final boolean hasArtist = artistName != null && artistName.length() > 0;
                final boolean hasAlbum = albumName != null && albumName.length() > 0;
                final boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasArtist || hasAlbum || hasYear) 
                {
                    titleText = titleText + " (";
                    if (hasArtist) 
                    {
                        titleText = titleText + artistName;
                        if (hasAlbum) 
                        {
                            titleText = titleText + ", " + albumName;
                        }
                        if (hasYear) 
                        {
                            titleText = titleText + ", " + yearString;
                        }
                    }
                    else if (hasAlbum) 
                    {
                        titleText = titleText + albumName;
                        if (hasYear) 
                        {
                            titleText = titleText + ", " + yearString;
                        }
                    }
                    else if (hasYear) 
                    {
                        titleText += yearString;
                    }
                    titleText += ")";
                }
                if (audioItem.isShareable())
                {
                    if (titleText.length() > 0)
                    {
                        titleText += " ";
                    }
                    titleText += audioItem.url;
                }
                text = titleText;
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) 
            {
                text = audioItem.url;
            }
        }
        // The text, empty or not, is always formatted into the listening_to resource, so the
        // result is never the bare text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service is on
     * this activity's playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) 
    {
        final boolean showPause = playing && this.isPlayingOwnPlaylist();
        if (playButton == null) 
        {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) 
        {
            if (showPause) 
            {
                playButton.setVisibility(View.GONE);
            }
            else 
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) 
        {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) 
        {
            if (showPause) 
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else 
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * color -1 asks for the toolbar theme's color; if the theme attribute does not resolve,
     * activeColor keeps its previous value. inactiveColor is then derived from activeColor through
     * the theme, or equals it when there is no theme.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, themeId));
                activeColor = color;
            }
        }
        else 
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) 
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
        }
        // Play, pause, previous, next, title and both time labels take activeColor, while shuffle
        // and repeat start with inactiveColor until their update methods retint them by mode.
        final ImageView playView = this.findViewById(R.id.play);
        if (playView != null) 
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) 
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = this.findViewById(R.id.track_title);
        if (trackTitleView != null) 
        {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = this.findViewById(R.id.time_current);
        if (currentTimeView != null) 
        {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) 
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) 
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) 
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) 
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = this.findViewById(R.id.time_total);
        if (totalTimeView != null) 
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * From API 23 changing system sounds needs the user-granted WRITE_SETTINGS permission, which
     * Settings.System.canWrite reports; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having telephony. This hides and refuses the ringtone option.
     */
    private boolean hasTelephony() 
    {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same listener gets both buttons, so it tells them apart by which.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) 
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the request, then asks the user; OK opens the system screen for this package with
     * request code 50, which onActivityResult picks up to resume the request, while cancel or any
     * other button clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) 
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.jimi_hendrix"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: 
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * group is the context-menu group (1 ringtone, 2 notification, 3 alarm). External storage write
     * permission is checked first.
     */
    private void requestSetSound(final int group, final int trackIndex) 
    {
        pendingRingtoneType = group;
        pendingTrackIndex = trackIndex;
        // The pending fields are set before any dialog, so the permission callback can find the
        // track once the user answers.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) 
        {
            // When Android asks for a rationale, a dialog explains first and OK requests the
            // permission with the pending type as request code, the same 1 to 3 numbering
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) 
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio578426.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                return;
                            }
                            default: 
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else 
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
            }
        }
        else 
        {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared; group numbers other than 1 to 3 do nothing.
            switch (group)
            {
                case 1:
                {
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's; most UI
     * updates and the receiver are gated on it.
     */
    private boolean isPlayingOwnPlaylist() 
    {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Checks that the file behind a cache entry is on disk, using the path the cache service
     * reports for the filename.
     */
    private boolean isCacheFileAvailable(final String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
               && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getSoundTypeName(final int type)
    {
        final int nameId;
        switch (type) 
        {
            default: 
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: 
            {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: 
            {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: 
            {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * type is a RingtoneManager type. It needs mounted external storage, a valid index and a
     * non-live item, and a ringtone also needs telephony. Failures are shown as long toasts.
     */
    private void setAudioAsSound(final int trackIndex, final int type)
    {
        // Read-only storage is refused here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
            if (this.playlist != null) 
            {
                AudioItem audioItem;
                // An index outside the playlist gives a null item and the
                // could-not-get-selected-item toast.
                if (this.playlist.isValidIndex(trackIndex)) 
                {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else 
                {
                    audioItem = null;
                }
                if (audioItem != null) 
                {
                    if (audioItem.source.isLiveStream()) 
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) 
                    {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // result comes back as RINGTONE_SET or ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.jimi_hendrix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorrerel.jimi_hendrix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorrerel.jimi_hendrix.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else 
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else 
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else 
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else 
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Seeds the manager's static current playlist with an empty builder carrying the fixed id,
     * current modes and owner class, passes the ids of the four resource arrays, and asks for the
     * result to be saved afterwards; PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner.
     */
    private void expandPlaylist() 
    {
        final Intent intent = new Intent("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio578426_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio578426/playlist_1018731_841869_578426";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio578426_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio578426_track_files);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio578426_track_titles);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio578426_track_descriptions);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio578426_track_types);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.FILENAME", "Audio578426_playlist.json");
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshSpinner();
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager, for example 86400000 for one
     * day.
     */
    private void loadPlaylist(final long maxAge)
    {
        // The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which triggers an expansion.
        final Intent intent = new Intent("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.action.LOAD", null, this, Audio578426_PlaylistManager.class);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.FILENAME", "Audio578426_playlist.json");
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Publishes the local playlist through the manager's static slot before sending SAVE, using
     * the same filename the load and expand requests use.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.action.SAVE", null, this, Audio578426_PlaylistManager.class);
        intent.putExtra("com.lorrerel.jimi_hendrix.PlaylistManager.extra.FILENAME", "Audio578426_playlist.json");
        Audio578426_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Clears the fetch state, then posts to the handler so the dialog fields are set and dialog 2
     * is shown on the activity's thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog before the info dialog is shown.
                    removeDialog(3);
                    final String ls = System.getProperty("line.separator");
                    String description;
                    // No stream info, or the shared empty instance, gives the item title and no
                    // stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        // A non-empty stream name is put under the item title after a blank line.
                        String title;
                        if (streamInfo.getName().length() > 0)
                            title = item.title + ls + ls + streamInfo.getName();
                        else
                            title = item.title;
                        trackInfoTitle = title;

                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        description = getString(streamInfo.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                      ls +
                                      getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) +
                                      ls +
                                      getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) +
                                      ls +
                                      getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) +
                                      ls +
                                      getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the active tint; any other value resets the icon and inactive tint and returns.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistShuffleMode)
    {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (playlistShuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in activeColor, since the last setColorFilter sets the final
     * tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, then stores it
     * under PLAYLIST_MODE. message is an optional toast; the options menu passes null to change modes
     * silently.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistShuffleMode, final String message) 
    {
        if (this.playlist != null) 
        {
            this.playlist.shuffleMode = playlistShuffleMode;
            // Turning shuffle on builds a new shuffle order for the local list.
            if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE) 
            {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) 
        {
            playlist.shuffleMode = playlistShuffleMode;
            if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE) 
            {
                // The service's list copies the local shuffle order when the lengths agree or the
                // service list is empty, so both play the same order; for example a 10-entry order
                // and 10 service items copy, while 12 service items shuffle on their own.
                boolean copied = false;
                if (this.playlist != null && this.playlist.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist.items.size())) 
                {
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied)
                {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(playlistShuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) 
        {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) 
            {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                edit.putString("PLAYLIST_MODE", playlistShuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) 
        {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local list, then updates the indicator and
     * stores the name under REPEAT_MODE so getRepeatMode returns it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) 
    {
        if (this.audioService != null) 
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) 
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) 
        {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) 
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) 
        {
            this.showToast(message);
        }
    }

    private boolean isDifferentFromLastBad(final String url)
    {
        if (url != null)
        {
            return !url.equals(this.lastBadHtml);
        }
        return false;
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into the saved
     * bundle.
     */
    private void setTrackTitle(final String text) 
    {
        statusText = text;
        if (trackTitleView == null) 
        {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) 
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The running flag keeps repeated Paused broadcasts from queueing more than one blink
     * callback.
     */
    private void startStatusBlink()
    {
        if (statusBlinker != null)
        {
            final StatusBlinker blinker = statusBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found; otherwise it cancels the blink and
     * leaves the label visible so it is not stuck hidden.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            final StatusBlinker blinker = statusBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row under listIndex, 0 when no row is fully visible (the
     * layout manager gives -1), plus the list's playback state and current track, in this
     * activity's own preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() 
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1)
                itemIndex = 0;

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) 
            {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) 
                {
                    edit.putInt("listIndex", itemIndex);
                    if (playlist != null) 
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenActionReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshSpinner()
    {
        boolean progressRunning = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        startProgressWhenActionReady = progressRunning;
    }
    
    /**
     * Clearing the flag also stops a spinner that was only waiting for the menu.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds all playback controls from the service: enabled with duration, position, total time
     * and a new seek listener when it plays this playlist, or reset to 0:00 and the no-track title
     * when it does not.
     */
    private void refreshPlaybackUi()
    {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingOwnPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set by a broadcast, such as an error message, is kept unless
                    // it is the no-track message or the title view has not been found yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                    // Progress polling starts only while playing; progressRunnable continues it on
                    // its own after that.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags count; a seek reaches the service only when it is on
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOwnPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws for a stored unknown name, and the
     * playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, restores the saved
     * scroll row, then handles auto-play once the service is there.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean same;
            // The requested track plays only if the service is preparing, or paused on a different
            // list; either way the request is used up. For example autoPlayTrack 3 with the
            // service paused on a matching list plays nothing and resets it to -1.
            if (autoPlayTrack >= 0)
            {
                same = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play there is nothing more to do, and the flag is left as
                // it is.
                if (!pendingAutoPlay)
                    return;
                same = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this no-argument hook to set the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio578426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.canReach(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the adapter with a row position, which becomes each entry's item id; the group id
     * picks the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, and
     * onContextItemSelected dispatches on these.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other entries depend
                // only on their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View view) 
    {
        if (view == null) 
        {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) 
        {
            // Play hands the local list to the service and resumes at the list's current index, or
            // 0 when there is no list.
            if (this.audioService != null) 
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final String s = "com.lorrerel.jimi_hendrix.extra.TRACK_INDEX";
                int currentIndex;
                if (this.playlist != null)
                    currentIndex = this.playlist.getCurrentIndex();
                else
                    currentIndex = 0;
                intent.putExtra(s, currentIndex);
                intent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) 
        {
            if (this.audioService != null) 
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) 
        {
            if (this.audioService != null) 
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) 
        {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the local current index moves and the rows are redrawn, with no playback. The
            // duration 1 is Toast.LENGTH_LONG.
            if (this.isPlayingOwnPlaylist()) 
            {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else 
            {
                if (this.playlist != null) 
                {
                    this.playlist.previousTrack();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) 
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
        }
        else if (id == R.id.next) 
        {
            // Same split as previous: the service advances when it plays this list, else the local
            // list advances manually and nothing plays.
            if (this.isPlayingOwnPlaylist()) 
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else 
            {
                if (this.playlist != null) 
                {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) 
                    {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) 
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else 
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) 
        {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) 
            {
                case OFF: 
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: 
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: 
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode) 
        {
            // Request 50 comes from the write-settings screen; resultCode is not consulted, the
            // grant is read again with canWriteSettings, and a waiting request resumes through
            // requestSetSound, which may still ask for storage permission.
            case 50: 
            {
                if (this.canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        this.requestSetSound(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        // The same local manager registers and unregisters all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio578426_activity_title);

        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflate = viewStub.inflate();
            if (inflate == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the inflated layout contains it.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) 
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) 
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) 
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) 
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because this and later adapter lookups use the
        // view without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine which index we are within this group of parent/child classes
        if (activityIndex == -1)
        {
            // Compares the full class name with the package name plus each entry; for example the
            // entry Audio578426 matches com.lorrerel.jimi_hendrix.Audio578426 in this package.
            final String[] classesList = this.getResources().getStringArray(R.array.activity_000_classes);
            final String name = this.getClass().getName();
            final String namePrefix = this.getPackageName() + ".";
            for (int i = 0; i < classesList.length; ++i)
            {
                if (name.equals(namePrefix + classesList[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when the restored state shows an open info dialog or an unfinished fetch; the
        // playlist is then loaded with a maximum age of zero.
        boolean newActivity = false;

        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            newActivity = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                newActivity = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The intent supplies only an explicit track; pendingAutoPlay always starts false here.
        pendingAutoPlay = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file; otherwise
        // the list is built at once from the four resource arrays.
        if (!Audio578426_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                long maxAge = !showingTrackInfo && !newActivity ? (1L * 24L * 60L * 60L * 1000L) : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio578426/playlist_1018731_841869_578426";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                final Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio578426_track_files),
                                  resources.getStringArray(R.array.Audio578426_track_titles),
                                  resources.getStringArray(R.array.Audio578426_track_descriptions),
                                  resources.getStringArray(R.array.Audio578426_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh start works out expandability; a recreated
            // activity keeps the values restored from the bundle, and the spinner shows only while
            // expanding.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio578426_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the theme color until onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    @Override
    protected void onDestroy()
    {
        // The metadata fetch is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping instance data; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (gettingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view so it can be restored after
        // recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View viewById = trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null)
            {
                trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds only when neither bound nor binding, so repeated starts do not stack connections.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.lorrerel.jimi_hendrix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBinding = true;
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for five actions; TRACK_CHANGED is registered too but its
        // handler does no work for it.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.lorrerel.jimi_hendrix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorrerel.jimi_hendrix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorrerel.jimi_hendrix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorrerel.jimi_hendrix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorrerel.jimi_hendrix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter2 = new IntentFilter("com.lorrerel.jimi_hendrix.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorrerel.jimi_hendrix.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
        }

        // Resets the controls right away; onServiceConnected refreshes them again once the service
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // SAVED reloads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();
            final PlaylistStatus status = Audio578426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1L * 24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll row and track state are saved on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved here only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio578426_PlaylistManager.isSavingOrExpanding(this))
        {
            // Do our own saving of the playlist if not currently busy with the service
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is undone too. Both flags are
        // cleared so that onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop references to UI elements
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenActionReady so a later menu does not replay the spinner.
        stopRefreshSpinner();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
    {
        // Request codes 1 to 3 are the sound types from requestSetSound; a grant sets the sound
        // for the pending track, other codes go to the superclass, and the pending request is
        // cleared in every case.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAudioAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills each section from the trackInfo fields; a section with an empty value
        // hides its heading, line and text.
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null) 
            {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) 
                {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) 
                {
                    if (artistHeading != null) 
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) 
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) 
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if (artistHeading != null) 
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) 
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) 
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) 
                {
                    if (albumHeading != null) 
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) 
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) 
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if (albumHeading != null) 
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) 
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) 
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) 
                {
                    if (yearHeading != null) 
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) 
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) 
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if (yearHeading != null) 
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) 
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) 
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) 
                {
                    if (shoutcastHeading != null) 
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) 
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) 
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else 
                {
                    if (shoutcastHeading != null) 
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) 
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) 
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) 
                {
                    if (descriptionHeading != null) 
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) 
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) 
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) 
                        {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio578426.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else 
                {
                    if (descriptionHeading != null) 
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) 
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) 
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is the progress dialog; preparing it starts the fetch for gettingTrackItem,
            // live streams through UrlMetadataTask, other items through asset or file tag readers.
            final AudioItem item = this.gettingTrackItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    // A stream that last returned no info is not asked again; its info is shown at
                    // once with empty stream data.
                    if (this.isDifferentFromLastBad(item.url))
                    {
                        this.gettingTrackItem = item;
                        final TrackInfoReceiver streamReceiver = new TrackInfoReceiver() {
                            @Override
                            public void onDataReceived(final AudioFileInfo audioFileInfo, final StreamInfo streamInfo)
                            {
                                // A null result marks this URL as bad; a result clears the mark.
                                lastBadHtml = streamInfo != null ? null : item.url;
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        final UrlMetadataTask urlTask = new UrlMetadataTask(streamReceiver);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.url });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.gettingTrackItem = item;
                final TrackInfoReceiver fileReceiver = new TrackInfoReceiver()
                {
                    @Override
                    public void onDataReceived(final AudioFileInfo audioFileInfo, final StreamInfo streamInfo)
                    {
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    if (audioFileInfo == null)
                                    {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    else
                                    {
                                        // A missing file title falls back to the item title; other
                                        // missing tags become empty strings so their sections are
                                        // hidden.
                                        trackInfoTitle = audioFileInfo.title != null && audioFileInfo.title.length() > 0 ? audioFileInfo.title : item.title;
                                        trackInfoArtist = audioFileInfo.artist != null ? audioFileInfo.artist : "";
                                        trackInfoAlbum = audioFileInfo.albumName != null ? audioFileInfo.albumName : "";
                                        trackInfoYear = audioFileInfo.year != null ? audioFileInfo.year : "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Local items are read from the app's assets, prefixed by the playlist folder when
                // it is not empty; for example folder music and URL a.mp3 give music/a.mp3.
                if (item.isLocal())
                {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(fileReceiver);
                    trackInfoTask = assetTask;
                    try
                    {
                        final String url = item.url;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-local items pass their URL to FileMetadataTask.
                final FileMetadataTask fileTask = new FileMetadataTask(fileReceiver);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.url });
                return;
            }
            // With no item, the dialog shows the could-not-get-selected-item message as its title.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        trackInfoTitle = getString(R.string.error_could_not_get_selected_item);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
            {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it; OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // item, so no result dialog follows.
                        if (trackInfoTask != null) 
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: 
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) 
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) 
            {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else 
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) 
        {
            // The refresh item is kept only for expandable playlists; a spinner requested earlier
            // is started now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) 
            {
                showRefreshSpinner();
            }
        }
        else 
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) 
    {
        final int itemId = item.getItemId();
        // handled is true when the item was handled here; false also passes it to the superclass. The
        // shuffle entries set false, so the superclass sees them too.
        boolean handled = true;
        switch (itemId) 
        {
            default: 
            {
                handled = false;
                break;
            }
            case R.id.goto_current_track: 
            {
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: 
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: 
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: 
            {
                // The repeat entries need a playlist; without one they pass to the superclass.
                if (this.playlist != null) 
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: 
            {
                if (this.playlist != null) 
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: 
            {
                if (this.playlist != null) 
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: 
            {
                String text = "";
                // Sharing prefers the service's now-playing text plus the item URL when shareable,
                // then the local list's current item, and if both give nothing, a listening_to
                // line built from the stream name for activityIndex.
                if (this.audioService != null && this.audioService.hasTrack()) 
                {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) 
                    {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) 
                    {
                        if (text.length() > 0) 
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) 
                {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) 
                {
                    shareText = this.getString(R.string.listening_to, StreamNames.get(this, this.activityIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: 
            {
                if (this.audioService != null) 
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: 
            {
                // The scroll row is saved before expanding so refreshPlaylistView can restore it
                // when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled) 
        {
            if (super.onOptionsItemSelected(item)) 
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) 
    {
        // Each sub-menu marks the entry for the stored mode; repeat falls back to off for any mode
        // other than one track or all tracks.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) 
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) 
            {
                int shuffleId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) 
                {
                    shuffleId = R.id.shuffle_mode_off;
                }
                else 
                {
                    shuffleId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedShuffleItem = subMenu.findItem(shuffleId);
                if (checkedShuffleItem != null) 
                {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) 
        {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) 
            {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) 
                {
                    case ONE_TRACK: 
                    {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: 
                    {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatId);
                if (checkedRepeatItem != null) 
                {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // The item id is the track position and the group selects the action; -1 is left to the
        // superclass.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean restarted = false;
                menuGroups:
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // Sound entries first need WRITE_SETTINGS; without it the system
                            // settings screen is offered and the request resumes from
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.requestSetSound(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetSound(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetSound(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            // Share builds the same listening_to text as the share menu for this
                            // one item, or shows an error toast.
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String text = this.getListeningText(item);
                                    final String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, StreamNames.get(this, this.activityIndex))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download then play: a pending PLAY intent with track, playlist id,
                            // manager prefix, title and a pending reload intent rides along with
                            // the download; each pending intent gets its own request code from
                            // RequestCodes.next so they do not replace each other.
                            case 11: {
                                if (this.playlist != null)
                                {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        final int rc = RequestCodes.next();
                                        final Playlist p = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.lorrerel.jimi_hendrix.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYER_TYPE", 0);
                                        if (p != null)
                                        {
                                            playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYLIST_ID", p.playlistId);
                                        }
                                        playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYLIST_MANAGER_PREFIX", Audio578426_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio578426_PlaylistManager.createLoadIntent(this, "Audio578426_playlist.json");
                                        playIntent.putExtra("com.lorrerel.jimi_hendrix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, rc, playIntent, 0);
                                        if (autoPlayIntent != null)
                                        {
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.download(item.url, false, true, autoPlayIntent);
                                                // This break ends only the inner switch, so control
                                                // reaches the analytics calls and returns true;
                                                // break menuGroups ends both switches and returns
                                                // true as well.
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.lorrerel.jimi_hendrix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.FROM_URI", item.url);
                                            downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Download only, with autoplay off; a bound cache service downloads
                            // directly, otherwise the DOWNLOAD intent is started.
                            case 12:
                            {
                                if (this.playlist != null)
                                {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.downloadFile(item.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.lorrerel.jimi_hendrix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Cancels a queued or running download by sending CANCEL to
                            // FileDownloader with the URL, the current time and the cache
                            // filename; other states do nothing.
                            case 13:
                            {
                                if (playlist != null && audioCacheService != null)
                                {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null)
                                    {
                                        final AudioCacheService service = audioCacheService;
                                        final String url = item.url;
                                        if (service.cacheMap != null && url != null && url.length() > 0)
                                        {
                                            final CacheItem.ItemStatus status = service.cacheMap.getStatus(url);
                                            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                                            {
                                                final Intent cancelIntent = new Intent("com.lorrerel.jimi_hendrix.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.lorrerel.jimi_hendrix.extra.FROM_URI", url);
                                                cancelIntent.putExtra("com.lorrerel.jimi_hendrix.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.lorrerel.jimi_hendrix.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                                service.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Both entries play the chosen track.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16:
                            {
                                // Pause and stop act only on the current track of a list the
                                // service is playing.
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                                {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartPending(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17:
                            {
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                                {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setStartPending(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Restart seeks to 0 when the track is current in the service's list,
                            // and resets the download progress when the cache service is bound;
                            // the rows redraw only if one of these happened.
                            case 18:
                            {
                                if (this.audioService != null && this.playlist != null)
                                {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId))
                                    {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setStartPending(false);
                                        this.audioService.seekTo(0);
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.setDownloadProgress(this.playlist.getItemUrl(itemId), 0);
                                        }
                                        restarted = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.setDownloadProgress(this.playlist.getItemUrl(itemId), 0);
                                        restarted = true;
                                    }
                                    if (restarted)
                                    {
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            case 19:
                            {
                                // Deletes the cached copy, through the bound service when present,
                                // otherwise with a DELETE intent.
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(item.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.lorrerel.jimi_hendrix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.lorrerel.jimi_hendrix.extra.FROM_URI", item.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.gettingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * swatchColor is the toolbar color, or -1 when none was found. controlColor goes to
     * applyColorTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int controlColor)
    {
        // -1 means no swatch color, so the controls' background is left unchanged.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(controlColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container when the base class signals a delayed
        // load.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Walks the playlist in the background and brings each track's cache entry in line with the
     * disk and the service; it returns whether anything changed, and onPostExecute redraws the
     * rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio578426 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // A read-only mount still counts as available, since only file existence is
                // checked.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = true;
                }
                else {
                    storageAvailable = false;
                }
                final boolean networkAllowed = ConnectivityHelper.isNetworkAllowed();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    // The playing item is taken from the service only when it plays this list;
                    // otherwise the empty item matches no row.
                    if (matches) {
                        current = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            boolean equalsIgnoreCase;
                            // URLs are compared after normalize and without case, so differently
                            // written forms of the same track match.
                            if (current != null && item.url != null && current.url != null) {
                                equalsIgnoreCase = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(current.url));
                            }
                            else {
                                equalsIgnoreCase = false;
                            }
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A merged entry whose file is gone is unmerged; a downloaded,
                                // unmerged entry is merged if its file exists, else reset to NONE.
                                if (cacheItem.merged) {
                                    if (!(storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filename))) {
                                        this.activity.audioCacheService.setItemMerged(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setItemMerged(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.ItemStatus status = cacheItem.status;
                                // Queued entries start downloading when the network is allowed and
                                // the item is cacheable and not live; PLAYING or STREAMING entries
                                // that are not the current track become STOPPED.
                                if (networkAllowed && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                         && (!matches || !equalsIgnoreCase)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and is skipped when
                            // stopped.
                            if (matches && equalsIgnoreCase) {
                                CacheItem.ItemStatus cacheItemStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheItemStatus = CacheItem.ItemStatus.STREAMING;
                                    }
                                    else {
                                        cacheItemStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheItemStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, cacheItemStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no service only the merge bookkeeping runs; entries with nothing to
                    // change are skipped so changed stays accurate.
                    final int size2 = this.activity.playlist.size();
                    for (int index2 = 0; index2 < size2 && !this.isCancelled(); ++index2) {
                        final AudioItem item3 = this.activity.playlist.getItem(index2);
                        if (item3 != null) {
                            final String url2 = item3.url;
                            if (this.activity.audioCacheService.isDownloaded(url2)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url2);
                                if (cacheItem.merged) {
                                    if (storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemMerged(url2, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setItemMerged(url2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url2, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            // The redraw is skipped after cancellation, since onStop may already have run.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
