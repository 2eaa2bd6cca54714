/*
 * Plain data record whose public fields are read and written directly; empty() gives a blank item
 * for a key that is not held, and copy() makes an independent field-by-field duplicate.
 */
package com.lorrerel.jimi_hendrix;

/**
 * One entry of the audio cache: the source URI it is stored under, the path of its local copy,
 * whether that copy is merged into the cache, its status and the stored progress.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The key the item is stored under: the source URI. */
    public String filename = "";
    public String path = "";
    public boolean merged;
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    /** An item for a key the cache does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies every field into a new item, so changing the copy's status or progress leaves this
     * one untouched.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.path = path;
        item.merged = merged;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
