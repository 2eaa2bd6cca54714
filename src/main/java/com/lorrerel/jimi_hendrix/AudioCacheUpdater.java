/*
 * Records a finished download in a named cache file on a foreground IntentService, then reports
 * the result through a local broadcast. It works on the live registered map when there is one, so
 * in-memory state and the file stay consistent. Otherwise it edits a copy read from the file, or a
 * new empty map when the file does not exist. The notification comes from
 * AudioCacheSaver.createNotification.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as downloaded and merged in a cache file other than the current one: KEY at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one read from its file,
 * else a new one), then writes that file. Reports SAVED or ERROR carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.lorrerel.jimi_hendrix.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrerel.jimi_hendrix.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.lorrerel.jimi_hendrix.extra.KEY";
    public static final String EXTRA_PATH = "com.lorrerel.jimi_hendrix.extra.PATH";

    public static final String BROADCAST_SAVED = "com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.lorrerel.jimi_hendrix.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Entering the foreground before super queues the intent meets the startForegroundService
        // deadline.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            // Intents with any other action finish without a broadcast.
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try
        {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: the update starts a new map, and write
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }

            // Order matters. setItemStatus creates the entry, but setItemMerged only changes an
            // entry that already exists, so calling it first would do nothing for a new key.
            map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // If the key already had a different path whose file exists, setPath deletes that
            // file.
            map.setPath(key, path);
            map.setItemMerged(key, true);
            map.write(this, filename);
            result = BROADCAST_SAVED;
        }
        catch (IOException e)
        {
            // Any failure, reading the file or writing it, is reported the same way.
            result = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get back KEY, PATH and any other
        // extras the caller attached.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
