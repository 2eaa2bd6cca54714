/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, and only set flags
 * that the worker checks after its slow steps. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any context. A loaded or expanded playlist is kept in a static field that expand and save then
 * read, so they need a prior load or setCurrentPlaylist call. Results go out as local broadcasts,
 * and AudioService is also told directly about loaded and expanded playlists.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a worker thread and reports the results through local broadcasts.
public class Audio578426_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so that the action and broadcast names can simply be appended to it.
     */
    private static final String ACTION_PREFIX = "com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
        public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    /**
     * This prefix lacks the "Audio578426." part of ACTION_PREFIX, so senders must use these
     * constants rather than build extra keys from the action prefix.
     */
    public static final String EXTRA_PREFIX = "com.lorrerel.jimi_hendrix.PlaylistManager.extra.";
        public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
        /**
         * A value of 0 or less turns off the age check in loadPlaylist. If the extra is missing,
         * onHandleIntent uses one day.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS"; // in milliseconds
        public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
        public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Ids of four string-array resources, read during expand and passed together to addTracks.
     * Each defaults to 0 when the intent omits it.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * This is ACTION_PREFIX without its trailing dot:
     * "com.lorrerel.jimi_hendrix.Audio578426.PlaylistManager".
     */
    public static final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set as soon as a cancel intent arrives. The load and expand branches check it after their
     * long-running work.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance. An IntentService stops itself once
     * its queue is empty, and later expand or save requests still find the playlist here.
     */
    private static Playlist currentPlaylist;

    public Audio578426_PlaylistManager() {
        super("Audio578426_PlaylistManager");
    }

    // Creates an intent that makes this service load the given playlist file without an age limit.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context, Audio578426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading was not cancelled, did not fail and the file is fresh
     * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING.
     * After a cancel or a FAILED state the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long nowInMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename); // can take time

                // cancelled or failed while loading
                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    return null;
                }

                // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before now,
                // the age exceeds the limit, so the result is STALE and null. A negative age,
                // meaning a timestamp in the future, is also treated as stale. A maxAge of 0
                // accepts any age.
                long ageInMillis = nowInMillis - playlistLoader.timestamp;
                if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    Playlist playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, but currentPlaylist is only set later by
                    // onHandleIntent, and only if no cancel arrived.
                    AudioService.playlistLoaded(playlist);

                    return playlist;
                }
            }
            catch(FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the name that setStatus stored with name(). Returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
            String strStatus = prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file through the PlaylistLoader's write method. A null
     * playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader != null) {
            try {
                // Marked RUNNING during the write. onDestroy skips cancelling the loader while the
                // status is SAVING, so a save in progress is not flagged as cancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                DataOutputStream outStream = null;
                try {
                    outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistLoader.write(outStream);
                    outStream.flush();
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
                } catch (IOException ex) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    throw ex;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException closeEx) {
                            // After a failed write the write's exception is the one reported.
                            if (playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) throw closeEx;
                        }
                    }
                }

                // Reached only after both the write and the close succeeded.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status goes both to the volatile field and to shared preferences. The static
     * helpers read it from there with any context. commit() writes synchronously, so a reader sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        status = updatedStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, updatedStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus with the failure
     * status before calling this. Receivers use it to tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS,status.name());
        if(filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read shared preferences, not the instance field, so other components can call
     * them without a service instance. They see the last committed status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the
        // broadcast manager is always set before a handler uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED so that the worker's checks treat it as
        // cancelled. The loader is left alone while saving, because savePlaylist reuses it for
        // writing.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0 to
                // disable the age check.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis); // can take time


                // A cancel seen through the flag, the loader or the expander turns any outcome
                // into CANCELLED_LOADING and an error broadcast. Otherwise the loaded or
                // not-loaded broadcast is sent.
                if(!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure (STALE, NOT_FOUND or ERROR_LOADING). It
                        // is still LOADING if the loader ended in FAILED without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String originalPlaylistId = originalPlaylist.playlistId;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be true and the filename to be non-empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                }
                else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.name);
                        if(playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the current track, position and modes, so the expanded
                            // playlist resumes where the original one was.
                            playlistExpander.currentTrack = originalPlaylist.currentTrack;
                            playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                            playlistExpander.currentPosition = originalPlaylist.currentPosition;
                            playlistExpander.repeatMode = originalPlaylist.repeatMode;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build wins, even if a playlist was
                // already built.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, to SAVING or, when currentPlaylist is null,
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as an intent is delivered, before it is queued.
        // That lets a cancel take effect while an earlier intent is still inside onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is handed on to be queued for onHandleIntent. The cancel
        // intent reaches only the empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
