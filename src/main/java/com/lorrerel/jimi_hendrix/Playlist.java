/*
 * Holds a track list and the play state, and moves the current index through sequential or
 * shuffled order under the repeat mode through advance and previousTrack. PlaylistExpander fills
 * its own item list, with setTracks or with the cancellable addTracks, and build copies it into a
 * new Playlist. PlaylistLoader.write turns a playlist into one JSON object and load parses it
 * back, after which the Playlist(loader) constructor takes over the loaded fields. build, load and
 * that constructor all hold LOCK, and sync() takes it on the reading thread, so a playlist
 * published by one thread is seen complete by another.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with the current track, its position and the play order (sequential
 * or shuffled, with a repeat mode). PlaylistExpander builds one from the track resource arrays and
 * PlaylistLoader keeps it in a private JSON file.
 */
public class Playlist
{
    public enum SourceType
    {
        AUTOMATIC
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track, which follows the repeat mode.
     */
    public enum AdvanceType
    {
        MANUAL, AUTOMATIC
    }

    /**
     * Playlists are built on the manager's worker thread and compared on the main thread; both
     * sides pass through this lock (build and load inside it, sync() on the reading side).
     */
    private static final Object LOCK = new Object();

    /**
     * The identity matches() compares; two playlists with null ids match.
     */
    public String playlistId;
    public String name;
    public SourceType sourceType;
    public String ownerName;
    /**
     * The asset subfolder of the ASSET tracks, null for the assets' root.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set by build to the time of building, in milliseconds; saved and restored unchanged by the
     * loader.
     */
    public long loadedAt;
    public PlaylistExpander.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * write saves it but fromJson does not read it back, so a loaded playlist keeps this default.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Index into items, -1 for none.
     */
    public int currentTrack = -1;
    /**
     * Position within the current track, in milliseconds.
     */
    public int currentPosition;

    /**
     * Used only by build and fromJson, which fill the fields themselves.
     */
    private Playlist()
    {
    }

    /**
     * Builds the playlist read by loader.load. It starts Stopped, whatever state was saved.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        synchronized (LOCK)
        {
            // Entering LOCK here, after load wrote inside it, makes the loaded fields visible on
            // this thread.
            final Playlist loaded = loader.playlist;
            playlistId = loaded.playlistId;
            name = loaded.name;
            sourceType = loaded.sourceType;
            ownerName = loaded.ownerName;
            folder = loaded.folder;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            loadedAt = loaded.loadedAt;
            expandState = loaded.expandState;
            // items and shuffleOrder are the loader's own lists, not copies; changes through
            // either playlist show in both.
            items = loaded.items;
            shuffleOrder = loaded.shuffleOrder;
            currentTrack = loaded.currentTrack;
            currentPosition = loaded.currentPosition;
        }
    }

    /**
     * Call before comparing playlists that the manager's worker thread has published, so their
     * fields are seen as written.
     */
    public static void sync()
    {
        // An empty block is enough: acquiring LOCK makes everything written inside an earlier
        // build or load block visible to this thread.
        synchronized (LOCK)
        {
        }
    }

    /**
     * True when the screen's track types hold a "playlist" entry, which expansion fetches.
     */
    public static boolean isExpandable(Context context)
    {
        final String[] types = context.getResources().getStringArray(R.array.Audio578426_track_types);
        // Compared with equals, so a type must be exactly "playlist"; one match is enough.
        for (String type : types)
        {
            if (PlaylistExpander.TYPE_PLAYLIST.equals(type))
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, null when the index is invalid.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentTrack);
    }

    public int getCurrentIndex()
    {
        return currentTrack;
    }

    public void setCurrentIndex(int index)
    {
        // Stored as given, with no range check; an out-of-range index makes getCurrentItem return
        // null, and advance then starts from the first track in play order.
        currentTrack = index;
    }

    public boolean isCurrentTrack(int index)
    {
        // False while currentTrack is -1 or past the end, even when index equals it.
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * The address of the item at index, null when the index is invalid.
     */
    public String getItemUrl(int index)
    {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * True when other is the same playlist (the same playlistId), whatever its contents.
     */
    public boolean matches(Playlist other)
    {
        // Example: two playlists with id "a" match even with different items; a null other never
        // matches.
        return other != null && EqualityUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle()
    {
        // A fresh list of 0..size-1 in random order; the previous list object is replaced, not
        // changed. Empty items give an empty order.
        final List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on, wrapping after the last.
     * AUTOMATIC follows the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF stops
     * after the last. Returns false when there is no track to go to (the index is then unchanged).
     */
    public boolean advance(AdvanceType advanceType)
    {
        final int size = items.size();
        if (size == 0)
        {
            return false;
        }
        // ONE_TRACK repeats only with a valid current track; with none it falls through and starts
        // at the first track in play order.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack))
        {
            currentPosition = 0;
            return true;
        }
        // orderPosition(-1) is -1, so with no current track next is 0. Example: 3 items,
        // sequential, current 2: next 3 is past the end, so MANUAL wraps to 0, while AUTOMATIC
        // with OFF returns false and stays on 2.
        int next = orderPosition(currentTrack) + 1;
        if (next >= size)
        {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            next = 0;
        }
        // trackAt turns the play-order position back into an item index; in SHUFFLE the two
        // differ.
        currentTrack = trackAt(next);
        currentPosition = 0;
        return true;
    }

    /**
     * Moves back one track in play order, wrapping from the first to the last. Returns false for
     * an empty playlist.
     */
    public boolean previousTrack()
    {
        final int size = items.size();
        if (size == 0)
        {
            return false;
        }
        // Example: 4 items, sequential, current 0: previous is -1, so it wraps to 3. With no
        // current track, -1 - 1 = -2 also lands on the last.
        int previous = orderPosition(currentTrack) - 1;
        if (previous < 0)
        {
            previous = size - 1;
        }
        currentTrack = trackAt(previous);
        currentPosition = 0;
        return true;
    }

    /**
     * The place of item index in play order, -1 when it is not there. A shuffle order that does not
     * fit the items (modes can be set without shuffling) is made anew first.
     */
    private int orderPosition(int index)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // Rebuilt when the item count changed or no order exists, e.g. 5 items against a
            // 4-entry order; since this runs inside advance or previousTrack, they then move
            // through a new random order.
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
            {
                shuffle();
            }
            return shuffleOrder.indexOf(index);
        }
        // In SEQUENTIAL the play position equals the item index.
        return isValidIndex(index) ? index : -1;
    }

    private int trackAt(int position)
    {
        // position must be in 0..size-1; in SHUFFLE this relies on orderPosition having just
        // matched shuffleOrder to items.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays: "asset", "url" and "stream" entries become
     * items as they are; addTracks fetches each "playlist" entry and adds the streams it lists.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            PENDING, RUNNING, FINISHED, CANCELLED, FROM_RESOURCES
        }

        /**
         * Matched case-sensitively with equals against the entries of the types array.
         */
        static final String TYPE_ASSET = "asset";
        static final String TYPE_URL = "url";
        static final String TYPE_PLAYLIST = "playlist";

        private static final String TAG = "PlaylistExpander";
        private static final int TIMEOUT_MILLIS = 5000;
        /**
         * Matches lines such as "File1=x" with any number, in any case; group 1 is everything
         * after the first "=".
         */
        private static final Pattern PLS_FILE_LINE = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);

        public String playlistId;
        public String name;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        /**
         * Given to the built playlist; when null it gets the state below.
         */
        public ExpandState expandState;
        public int currentTrack = -1;
        public int currentPosition;
        /**
         * Where addTracks is; written by cancel() from another thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * Filled by setTracks and addTracks; build copies it, so later calls don't change a
         * playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The caller fills in the id, modes and owner.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String playlistId, String name)
        {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Sets the items straight from the arrays, one per entry, without fetching anything.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Cleared first, so a call replaces earlier items. titles, descriptions and types must
            // be at least as long as files, or an ArrayIndexOutOfBoundsException is thrown.
            items.clear();
            for (int i = 0; i < files.length; i++)
            {
                // A "playlist" entry is not fetched here; sourceOf makes it a STREAM item with the
                // playlist's own address.
                items.add(new AudioItem(titles[i], descriptions[i], files[i], sourceOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the items of the arrays, fetching each "playlist" entry over HTTP and adding each
         * stream it lists (.pls FileN= lines, .m3u lines that are not comments) as a STREAM item
         * with the entry's title and description. An entry that can't be fetched is left out.
         * Runs on the caller's thread; cancel() stops it between entries.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Unlike setTracks this appends, so calls add up. Once cancelled it returns at once,
            // leaving items and state unchanged.
            if (isCancelled())
            {
                return this;
            }
            state = ExpandState.RUNNING;
            // Cancel is checked before each entry, so a fetch in progress runs to completion or
            // timeout first; items added so far are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                if (TYPE_PLAYLIST.equals(types[i]))
                {
                    try
                    {
                        // A fetched playlist that lists nothing adds no items for this entry.
                        for (String stream : fetchStreams(files[i]))
                        {
                            items.add(new AudioItem(titles[i], descriptions[i], stream, AudioItem.Source.STREAM));
                        }
                    }
                    catch (IOException ex)
                    {
                        // Logged and skipped, so one bad entry doesn't stop the rest.
                        Log.w(TAG, "Left out " + files[i] + ": " + ex);
                    }
                }
                else
                {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], sourceOf(types[i])));
                }
            }
            // finish keeps CANCELLED, so a cancel during the last entry is still reported.
            finish();
            return this;
        }

        /**
         * cancel and finish share this object's monitor, so finish can't read RUNNING and then
         * overwrite a cancel made between its check and its write.
         */
        public synchronized void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        private synchronized void finish()
        {
            if (state != ExpandState.CANCELLED)
            {
                state = ExpandState.FINISHED;
            }
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Makes the playlist. A current track that is no longer in it becomes -1.
         */
        public Playlist build()
        {
            synchronized (LOCK)
            {
                final Playlist playlist = new Playlist();
                playlist.playlistId = playlistId;
                playlist.name = name;
                playlist.sourceType = sourceType;
                playlist.ownerName = ownerName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Example: with expandState null, a builder that ran addTracks gives FINISHED,
                // while one filled only by setTracks gives PENDING.
                playlist.expandState = expandState != null ? expandState : state;
                playlist.loadedAt = System.currentTimeMillis();
                playlist.items = new ArrayList<>(items);
                // Example: currentTrack 5 with 3 items becomes -1.
                playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
                playlist.currentPosition = currentPosition;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                    // Every build in SHUFFLE mode makes a new random order.
                    playlist.shuffle();
                }
                return playlist;
            }
        }

        /**
         * Any other type, including "stream", "playlist" and null, gives STREAM.
         */
        private static AudioItem.Source sourceOf(String type)
        {
            if (TYPE_ASSET.equals(type))
                return AudioItem.Source.ASSET;
            if (TYPE_URL.equals(type))
                return AudioItem.Source.URL;
            return AudioItem.Source.STREAM;
        }

        /**
         * GETs a .pls or .m3u playlist and returns the stream addresses it lists. A body whose
         * first line is "[playlist]" is read as .pls, any other as .m3u.
         */
        private static List<String> fetchStreams(String address) throws IOException
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // 5 s each to connect and per read; a timeout throws IOException, so addTracks leaves
            // the entry out.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    // Thrown rather than returned empty, so addTracks logs the code and skips the
                    // entry.
                    throw new IOException("HTTP " + code + " for " + address);
                }
                final List<String> streams = new ArrayList<>();
                // The body is always decoded as UTF-8, whatever charset the server names.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try
                {
                    boolean pls = false;
                    boolean first = true;
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        line = line.trim();
                        // Blank lines are skipped and don't count as the first line.
                        if (line.length() == 0)
                            continue;
                        if (first)
                        {
                            first = false;
                            // Only the first non-blank line decides the format, matched ignoring
                            // case; that header line itself is not an entry.
                            pls = "[playlist]".equalsIgnoreCase(line);
                            if (pls)
                                continue;
                        }
                        if (pls)
                        {
                            final Matcher matcher = PLS_FILE_LINE.matcher(line);
                            // Example: in .pls, "File1=x" adds "x", while "File2=" with nothing
                            // after it and lines such as "Title1=..." add nothing.
                            if (matcher.matches() && matcher.group(1).trim().length() > 0)
                                streams.add(matcher.group(1).trim());
                        }
                        else if (!line.startsWith("#"))
                        {
                            streams.add(line);
                        }
                    }
                }
                finally
                {
                    // Closed before the outer finally disconnects.
                    reader.close();
                }
                return streams;
            }
            finally
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as one JSON object in a private file, with the time it was
     * written.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Written by the manager from the main thread to cancel.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was written, in System.currentTimeMillis() time.
         */
        public long timestamp;

        /**
         * The playlist to write, or the one read by load.
         */
        Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file. Throws FileNotFoundException when it is absent and
         * IOException when it can't be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Cancelled before starting: returns without reading, so playlist stays as it was,
            // null for the no-argument constructor.
            if (isCancelled())
            {
                return;
            }
            state = LoadState.RUNNING;
            try
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // openFileInput throws FileNotFoundException, an IOException, for an absent file;
                // it is caught below, marks FAILED and is rethrown as is.
                final InputStream in = context.openFileInput(filename);
                try
                {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                // The whole file is held in memory and decoded as UTF-8, the encoding write uses.
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Written under LOCK so Playlist(loader) and sync() on another thread see the
                // complete result.
                synchronized (LOCK)
                {
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
            }
            catch (IOException ex)
            {
                state = LoadState.FAILED;
                throw ex;
            }
            catch (JSONException | IllegalArgumentException ex)
            {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, ex);
            }
            // A cancel that arrived while reading is kept as CANCELLED, though playlist and
            // timestamp have already been replaced.
            if (state != LoadState.CANCELLED)
            {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Writes the playlist, every field and each item, as UTF-8 JSON, stamped with the time now.
         */
        public void write(DataOutputStream out) throws IOException
        {
            // Set before writing, so it changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            try
            {
                // fromJson requires shuffleMode, repeatMode, loadedAt, currentTrack,
                // currentPosition, shuffleOrder and items; the other members may be absent.
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlistId", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("sourceType", nameOf(playlist.sourceType));
                json.put("ownerName", playlist.ownerName);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("loadedAt", playlist.loadedAt);
                json.put("expandState", nameOf(playlist.expandState));
                json.put("playbackState", nameOf(playlist.playbackState));
                json.put("currentTrack", playlist.currentTrack);
                json.put("currentPosition", playlist.currentPosition);
                final JSONArray order = new JSONArray();
                // A null shuffleOrder is saved as an empty array, which orderPosition rebuilds on
                // the next move in SHUFFLE mode when items are present.
                if (playlist.shuffleOrder != null)
                {
                    for (Integer index : playlist.shuffleOrder)
                    {
                        order.put(index.intValue());
                    }
                }
                json.put("shuffleOrder", order);
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    final JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("url", item.url);
                    itemJson.put("description", item.description);
                    itemJson.put("source", nameOf(item.source));
                    items.put(itemJson);
                }
                json.put("items", items);
                // Only the JSON bytes are written, with no length prefix or terminator; load
                // parses the whole file as one object. The caller owns out and closes it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException ex)
            {
                // Wrapped so callers handle only IOException.
                throw new IOException(ex);
            }
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            // Required members use the getX calls and throw JSONException when absent; optional
            // ones go through string() and become null.
            final Playlist playlist = new Playlist();
            playlist.playlistId = string(json, "playlistId");
            playlist.name = string(json, "name");
            final String sourceType = string(json, "sourceType");
            playlist.sourceType = sourceType != null ? SourceType.valueOf(sourceType) : null;
            playlist.ownerName = string(json, "ownerName");
            playlist.folder = string(json, "folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.loadedAt = json.getLong("loadedAt");
            final String expandState = string(json, "expandState");
            playlist.expandState = expandState != null ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
            playlist.currentTrack = json.getInt("currentTrack");
            playlist.currentPosition = json.getInt("currentPosition");
            // Read as stored, without checking it against items; orderPosition rebuilds it if the
            // sizes differ.
            final JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++)
            {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                final JSONObject itemJson = items.getJSONObject(i);
                final String source = string(itemJson, "source");
                // Constructor order is title, description, url, source, as in setTracks; artist,
                // album and year are set afterwards.
                final AudioItem item = new AudioItem(string(itemJson, "title"), string(itemJson, "description"),
                                                     string(itemJson, "url"), source != null ? AudioItem.Source.valueOf(source) : null);
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * A JSON string member, null when absent (JSONObject.put leaves null members out).
         */
        private static String string(JSONObject json, String key) throws JSONException
        {
            // isNull is true both for a missing key and for an explicit JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value)
        {
            // Enums are saved by name() and read back with valueOf, so renaming a constant makes
            // older files fail to load with IOException.
            return value != null ? value.name() : null;
        }
    }
}
