/*
 * Loads a cache file on a worker thread and reports the outcome through a local broadcast.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a private cache file into a new AudioCacheMap, registers it with AudioCacheService under
 * the file's name and reports LOADED, FILE_NOT_FOUND or ERROR, each with the FILENAME and
 * MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String EXTRA_FILENAME = "com.lorrerel.jimi_hendrix.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.lorrerel.jimi_hendrix.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.lorrerel.jimi_hendrix.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to be reported as FILE_NOT_FOUND rather than ERROR.
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A map is registered only when the read succeeds; on failure, whatever is registered
            // under the name stays unchanged.
            AudioCacheService.registerMap(filename, map);
            result = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e)
        {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            result = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, because every category on an
        // intent has to be present in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, false when absent, so the receiver knows what to do with
        // the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
