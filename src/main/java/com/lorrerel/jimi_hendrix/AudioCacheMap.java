/*
 * Holds one cache file's entries in memory under the object's own lock. Readers return copies or
 * plain values. setPath and setItemStatus update the entry under the lock, then delete a file or
 * call a listener after releasing it. read and write convert the whole map to and from a private
 * file. snapshot gives mergeFrom and write a copy of the entries, so neither holds the lock while
 * doing I/O or while locking another map.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by source URI. Every method may be called from any thread;
 * the callbacks are called outside the lock.
 *
 * File form (shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater): a
 * DataOutputStream holding the entry count, then for each entry its key, path and status name
 * (UTF), merged (boolean) and progress (int).
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A shared map that stands for "no map"; AudioCacheService replaces it with its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile, so a callback swapped in from another thread is seen by the unlocked reads in
     * setPath.
     */
    volatile DeleteCallback deleteCallback;
    /**
     * Read once into a local before the call, so a concurrent change cannot make it null between
     * the check and the call.
     */
    volatile AudioCacheControl.StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so write stores entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** True for an entry whose status is not NONE. */
    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        // A key with no entry counts as not downloaded, the same as NONE.
        return item != null && item.status != CacheItem.ItemStatus.NONE;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The copy lets callers change what they get without touching the map.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.ItemStatus.NONE;
    }

    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        // "" stands for no path, which is also what setPath treats as nothing to delete.
        return (item != null) ? item.path : "";
    }

    /**
     * Stores the path of the key's local copy. A different earlier path whose file exists is
     * deleted, and the delete is reported through deleteCallback.
     */
    public void setPath(String key, String path)
    {
        // The old path is read and replaced under the lock; the file is deleted after the lock is
        // released, so slow storage never blocks other callers.
        String earlierPath;
        synchronized (this)
        {
            CacheItem item = getOrCreate(key);
            earlierPath = item.path;
            item.path = path;
        }

        // Example: setPath(k, "/c/a.mp3") and then setPath(k, "/c/b.mp3") deletes /c/a.mp3 if it
        // exists. Setting the same path again deletes nothing.
        if (earlierPath.length() > 0 && !earlierPath.equals(path))
        {
            File earlierFile = new File(earlierPath);
            if (earlierFile.exists())
            {
                boolean success = earlierFile.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                {
                    // success is false when File.delete failed; the entry's path has already moved
                    // to the new value either way.
                    callback.onDeleted(key, earlierPath, success);
                }
            }
        }
    }

    /** Creates the entry when there is none, then tells statusListener. */
    public void setItemStatus(String key, CacheItem.ItemStatus status)
    {
        synchronized (this)
        {
            // getOrCreate is only called with the lock held, as it requires.
            getOrCreate(key).status = status;
        }

        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /** Changes an existing entry only. */
    public synchronized void setItemMerged(String key, boolean merged)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            item.merged = merged;
        }
    }

    /** Changes an existing entry only. */
    public synchronized void setDownloadProgress(String key, int progress)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            item.progress = progress;
        }
    }

    /** Copies the other map's entries into this one; where both hold a key, the other's wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        // Taking the other map's snapshot before locking this one means no thread ever holds two
        // map locks at once, so a.mergeFrom(b) and b.mergeFrom(a) cannot deadlock.
        List<CacheItem> otherItems = other.snapshot();
        synchronized (this)
        {
            for (CacheItem item : otherItems)
            {
                // The snapshot items are copies, so the two maps never share CacheItem objects
                // afterwards.
                items.put(item.filename, item);
            }
        }
    }

    /** The folder on external storage that holds this package's cached audio. */
    public String getCacheDirectory()
    {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
        return directory.getAbsolutePath();
    }

    /** A path in the cache folder that no file has yet, with the extension of the key's file name. */
    public String generatePath(String key)
    {
        String extension = "";
        String name = Uri.parse(key).getLastPathSegment();
        if (name != null && name.lastIndexOf('.') >= 0)
        {
            extension = name.substring(name.lastIndexOf('.'));
        }

        File file;
        do
        {
            // A fresh random name is drawn until none exists on disk. The file is not created
            // here, so two calls can only collide if one writes before the other checks.
            file = new File(getCacheDirectory(), UUID.randomUUID().toString() + extension);
        }
        while (file.exists());
        return file.getAbsolutePath();
    }

    /** Reads a private cache file into a new map (FileNotFoundException when it is absent). */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the stream even when a read fails partway through.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            // The count comes first because write puts entries.size() first; the fields must then
            // be read in the same order they are written.
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.path = in.readUTF();
                String statusName = in.readUTF();
                try
                {
                    item.status = CacheItem.ItemStatus.valueOf(statusName);
                }
                catch (IllegalArgumentException e)
                {
                    // An unrecognised status name is turned into an IOException, so
                    // AudioCacheLoader reports it as ERROR.
                    throw new IOException("Unknown cache item status " + statusName, e);
                }
                item.merged = in.readBoolean();
                item.progress = in.readInt();
                // If the file holds a key twice, the later entry replaces the earlier one.
                map.items.put(item.filename, item);
            }
        }
        return map;
    }

    /** Writes the map to a private cache file, replacing its content. */
    void write(Context context, String filename) throws IOException
    {
        // Snapshotting first keeps the lock free during the file write.
        List<CacheItem> entries = snapshot();
        // MODE_PRIVATE without append truncates the file, so the file ends up holding exactly this
        // snapshot.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(entries.size());
            for (CacheItem item : entries)
            {
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.merged);
                out.writeInt(item.progress);
            }
        }
    }

    private synchronized List<CacheItem> snapshot()
    {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values())
        {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Callers must hold this map's lock; a new entry starts with only its key set.
     */
    private CacheItem getOrCreate(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.filename = key;
            items.put(key, item);
        }
        return item;
    }
}
