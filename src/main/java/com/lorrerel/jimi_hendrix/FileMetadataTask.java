/*
 * Background tag lookup: doInBackground opens the URL with MediaMetadataRetriever and builds an
 * AudioFileInfo from it, and onPostExecute passes that result, or null, to the receiver with null
 * as its second argument.
 */
package com.lorrerel.jimi_hendrix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Executed with a remote audio file's URL: reports the file's tags, or null when they can't be
 * read.
 */
public class FileMetadataTask extends TrackInfoLoader<String, AudioFileInfo>
{
    public FileMetadataTask(final TrackInfoReceiver receiver)
    {
        super(receiver);
    }

    @Override
    protected AudioFileInfo doInBackground(final String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // setDataSource with a header map reads the remote file; it throws a RuntimeException
            // for an unreachable or unreadable source, which is caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // AudioFileInfo is built before the finally releases the retriever, so it must read
            // everything it needs in its constructor.
            return new AudioFileInfo(retriever);
        }
        catch (RuntimeException ex)
        {
            return null;
        }
        finally
        {
            // The retriever is released on every path; a failing release is only printed and does
            // not change the result.
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioFileInfo audioFileInfo)
    {
        receiver.onDataReceived(audioFileInfo, null);
    }
}
