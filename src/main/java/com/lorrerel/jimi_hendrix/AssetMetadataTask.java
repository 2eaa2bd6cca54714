/*
 * Reads the title, artist, album and year tags of an app asset off the main thread and delivers
 * them to a TrackInfoReceiver back on the main thread.
 */
package com.lorrerel.jimi_hendrix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with an asset's AssetFileDescriptor, which it closes: reports the asset's tags, or
 * null when they can't be read.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, AudioFileInfo>
{
    public AssetMetadataTask(final TrackInfoReceiver receiver)
    {
        super(receiver);
    }

    @Override
    protected AudioFileInfo doInBackground(final AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is read; callers pass exactly one.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The descriptor can cover just a region of a larger file, so the start offset and
            // length bound what the retriever reads.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new AudioFileInfo(retriever);
        }
        catch (RuntimeException ex)
        {
            // A data source the retriever rejects gives null rather than a crash; the receiver
            // gets null in that case.
            return null;
        }
        finally
        {
            // The finally block releases the retriever and closes the descriptor on every path,
            // including a successful return.
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            try
            {
                descriptor.close();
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
        // The second argument is always null from this task.
        receiver.onDataReceived(audioFileInfo, null);
    }
}
