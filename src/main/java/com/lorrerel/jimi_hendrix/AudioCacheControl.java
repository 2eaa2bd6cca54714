/*
 * The operations a client may request from the audio cache, and a listener for status changes.
 */
package com.lorrerel.jimi_hendrix;

/**
 * What a client may ask of the audio cache. Keys are the source URIs of the tracks.
 */
public interface AudioCacheControl
{
    boolean downloadFile(String fromUri);

    boolean delete(String fromUri);

    void setDownloadProgress(String fromUri, int value);

    void setItemStatus(String fromUri, CacheItem.ItemStatus status);

    void setItemMerged(String fromUri, boolean value);

    interface StatusListener
    {
        /**
         * key is the same source URI used by the other methods.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
