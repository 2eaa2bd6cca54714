/*
 * Each instance runs once; only paths[0] is used, and the callback may be null.
 */
package com.lorrerel.jimi_hendrix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells the callback
 * on the main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // File.delete reports failure by returning false, for example when the file is absent,
        // rather than by throwing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onDeleted(success);
        }
    }
}
