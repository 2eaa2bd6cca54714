/*
 * An immutable set of counters from one status read of a stream, which only code in this package
 * can build. empty() stands in when no reading exists.
 */
package com.lorrerel.jimi_hendrix;

/**
 * A live stream's status as its SHOUTcast server reports it on /7.html.
 */
public class StreamInfo
{
    /**
     * All counters are zero, online is 0 and the name is empty. Because a real reading can also be
     * all zeros, a missing reading is told apart by comparing with empty() by reference.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The server's stream status: 1 while its source is up, 0 otherwise. */
    public final int online;
    /**
     * The highest current-listener count the server has recorded.
     */
    public final int peakListeners;
    /**
     * The most listeners the server accepts at once.
     */
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String name;

    StreamInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
               final int uniqueListeners, final int bitrate, final String name)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The title the server gives the stream, "" when none.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The one shared instance that stands for "no stream data".
     */
    public static StreamInfo empty()
    {
        return EMPTY;
    }
}
