/*
 * One callback carries both kinds of result, so a receiver handles file and stream lookups in a
 * single method.
 */
package com.lorrerel.jimi_hendrix;

/**
 * Told what a TrackInfoLoader found, on the main thread: an audio file's tags or a live stream's
 * status, each null when there is none.
 */
public interface TrackInfoReceiver
{
    void onDataReceived(AudioFileInfo audioFileInfo, StreamInfo streamInfo);
}
