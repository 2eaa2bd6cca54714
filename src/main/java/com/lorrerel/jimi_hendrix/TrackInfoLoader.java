/*
 * Subclasses supply doInBackground and onPostExecute. Only the shared receiver, set once when the
 * task is built, lives here.
 */
package com.lorrerel.jimi_hendrix;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. A task looks its source of type P up in the background and
 * hands the result R to the receiver from onPostExecute, so a cancelled task reports nothing.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R>
{
    final TrackInfoReceiver receiver;

    TrackInfoLoader(final TrackInfoReceiver receiver)
    {
        this.receiver = receiver;
    }
}
