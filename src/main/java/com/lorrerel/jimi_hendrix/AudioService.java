/*
 * Plays one playlist at a time through a single MediaPlayer. The screen drives it with
 * startService intents and follows it through local broadcasts: STATE_CHANGED on every state
 * change, TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED when a track starts preparing,
 * POSITION_CHANGED after a seek, and ERROR when a track cannot be played. A track goes Preparing,
 * then Playing and Paused, and returns to Stopped on stop, on error or at the end of the list. A
 * PLAY for a playlist that is not loaded fires that playlist's load intent and waits. The playlist
 * manager's worker then calls playlistLoaded or playlistExpanded, which posts to the main thread,
 * where the running instance starts the waiting track.
 */
package com.lorrerel.jimi_hendrix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen drives it with startService
 * intents (the actions below) and follows it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The constant's name() is what STATE_CHANGED carries, so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.lorrerel.jimi_hendrix.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.lorrerel.jimi_hendrix.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.lorrerel.jimi_hendrix.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, set in onCreate and cleared in onDestroy; read on the main thread only.
     */
    private static AudioService instance;

    /**
     * Track index of a start that waits for its playlist (see setStartPending).
     */
    public int startIndex;
    /**
     * Set and cleared only through setStartPending, which also clears pendingPlaylistId, so no id
     * is left behind once nothing is waiting.
     */
    private boolean startPending;
    private String pendingPlaylistId;

    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer, so position, duration and seek requests go
     * only to a prepared player.
     */
    private boolean prepared;
    /**
     * Kept across intents and echoed in every STATE_CHANGED.
     */
    private int playerType;

    /**
     * Playlist, state and track are volatile: CacheSyncTask reads them off the main thread.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static handOver find the running service without a binding.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only when it still refers to this service, so a newer instance that has already
        // registered is kept.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            // An intent without the extra keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
            {
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Example: with playlist "p1" loaded, a PLAY carrying id "p2" and a load intent
                // waits for "p2". A PLAY without those extras plays from whatever playlist is
                // loaded.
                if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId)))
                {
                    // The track belongs to another playlist: have it loaded, then playlistLoaded
                    // starts it.
                    startIndex = index;
                    pendingPlaylistId = playlistId;
                    setStartPending(true);
                    try
                    {
                        // If the PendingIntent was cancelled, the wait is dropped and nothing
                        // plays.
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        setStartPending(false);
                    }
                }
                else
                {
                    play(index);
                }
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_PREV.equals(action))
            {
                if (playlist != null)
                {
                    playlist.previousTrack();
                    // After the playlist moves its current index, that track is prepared from its
                    // start; with no playlist the intent does nothing.
                    prepareTrack(playlist.getCurrentIndex());
                }
            }
            else if (ACTION_NEXT.equals(action))
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    prepareTrack(playlist.getCurrentIndex());
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate a killed service just to run it again
        // with no intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * A pending start waits for playlistLoaded or playlistExpanded to bring its playlist.
     */
    public void setStartPending(final boolean pending)
    {
        startPending = pending;
        if (!pending)
            pendingPlaylistId = null;
    }

    /**
     * Called on the playlist manager's worker thread once a playlist file is loaded.
     */
    static void playlistLoaded(final Playlist loaded)
    {
        handOver(loaded);
    }

    /**
     * Called on the playlist manager's worker thread once a playlist is expanded.
     */
    static void playlistExpanded(final Playlist expanded)
    {
        handOver(expanded);
    }

    private static void handOver(final Playlist given)
    {
        // Moves to the main thread, where instance, startPending and pendingPlaylistId are read
        // and written.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AudioService service = instance;
                // With no running service, or a null playlist, the hand-over is dropped.
                if (service != null && given != null)
                    service.servePendingStart(given);
            }
        });
    }

    private void servePendingStart(final Playlist given)
    {
        // Only the playlist that was waited for starts playback; any other playlist loaded
        // meanwhile is ignored and the start stays pending.
        if (startPending && pendingPlaylistId != null && pendingPlaylistId.equals(given.playlistId))
        {
            // The index is read before setStartPending(false) so that clearing the wait cannot
            // affect it.
            final int index = startIndex;
            setStartPending(false);
            setPlaylist(given);
            prepareTrack(index);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track the player holds, null when stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /**
     * The current track's title, else its URL; "" with no track.
     */
    public String getNowPlayingText()
    {
        final AudioItem item = currentItem;
        if (item == null)
            return "";
        if (item.title != null && item.title.length() > 0)
            return item.title;
        return item.url != null ? item.url : "";
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when the current track is read from an address rather than an asset.
     */
    public boolean isStreaming()
    {
        final AudioItem item = currentItem;
        return item != null && !item.isLocal();
    }

    /**
     * Milliseconds into the prepared track, -1 without one.
     */
    public int getPosition()
    {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the prepared track in milliseconds, -1 without one.
     */
    public int getDuration()
    {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(final int ms)
    {
        if (player != null && prepared)
        {
            // POSITION_CHANGED is sent as soon as the seek is requested, not when the player has
            // finished seeking.
            player.seekTo(ms);
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Resumes when paused on track index, otherwise starts that track from its beginning. An index
     * outside the list (the screen's Play with no current track sends -1) starts the first track.
     */
    private void play(int index)
    {
        // Example: in a three-track list, index -1 or 5 becomes 0. Without a playlist the index is
        // left as is, and prepareTrack stops.
        if (playlist != null && !playlist.isValidIndex(index))
            index = 0;
        // A resume needs a paused player on the same address as the requested track, compared
        // after normalizing; otherwise the track is prepared again from the start.
        if (state == PlaybackState.Paused && player != null && playlist != null
            && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            prepareTrack(index);
        }
    }

    private void prepareTrack(final int index)
    {
        // The old player is released first, so prepared is false and no stale listener fires while
        // the new track is set up.
        releasePlayer();
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist, or no item at the index, playback ends in Stopped instead of failing.
        if (item == null)
        {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        // The index and item are set before the broadcasts go out, so receivers that query the
        // service see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try
        {
            if (item.isLocal())
            {
                final String folder = playlist.folder;
                // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                final String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // MediaPlayer allows the caller to close the descriptor once setDataSource has
                    // returned.
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(item.url);
            }
            // The result comes later through onPrepared, or through onError for a track that
            // cannot be played.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset, a malformed address or a rejected data source all end in fail,
            // while the state is still Preparing.
            fail();
        }
    }

    private void pause()
    {
        // Only a playing track can be paused; a PAUSE while preparing, paused or stopped does
        // nothing.
        if (state == PlaybackState.Playing && player != null)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // prepared is set before start so position queries work as soon as Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's repeat mode picks the next one, or playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        // advance returns false when the repeat mode allows no next track, and playback then
        // stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
            prepareTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops and reports the current track as unplayable. ERROR goes out after Stopped, because the
     * screen clears its title on Stopped and shows the error message as the title.
     */
    private void fail()
    {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        // The message is built before stop because stop clears currentItem, after which
        // getNowPlayingText would return "".
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, getNowPlayingText()));
        stop();
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared is never true without one.
        prepared = false;
    }

    private void setState(final PlaybackState newState)
    {
        // The field is updated before the broadcast, so a receiver that calls getPlaybackState
        // sees the new value.
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText()
    {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action)
    {
        final Intent intent = new Intent(action);
        // Receivers must include CATEGORY_DEFAULT in their filters, because every category on an
        // intent has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
