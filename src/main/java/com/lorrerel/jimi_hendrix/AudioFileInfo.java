/*
 * Holds the four tags read from one audio file.
 */
package com.lorrerel.jimi_hendrix;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file does not hold is null.
 */
public class AudioFileInfo
{
    public final String title;
    public final String artist;
    public final String albumName;
    /**
     * The year is kept as the text stored in the tag, not parsed into a number.
     */
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    AudioFileInfo(final MediaMetadataRetriever retriever)
    {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        albumName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
