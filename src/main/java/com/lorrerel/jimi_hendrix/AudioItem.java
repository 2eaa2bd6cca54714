/*
 * One playlist entry with its tags, address and source kind. The source kind decides whether the
 * entry is played from assets, cached or shared. isSameTrack compares two entries by address only,
 * while equals compares every field. Parcel reading and writing must keep the same field order.
 */
package com.lorrerel.jimi_hendrix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset, a remote file or a live stream. It is Parcelable so it can
 * travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where the track comes from: a file in the app's assets, a remote file, or a live stream.
     */
    public enum Source
    {
        ASSET, URL, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * The constructor leaves artist, album and year null; they are filled in afterwards.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
    /**
     * The asset name (relative to the playlist folder) for ASSET, otherwise the address.
     */
    public String url;
    public String description;
    public Source source;

    public AudioItem(String title, String description, String url, Source source)
    {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side alone
     * corrupts every field after the change.
     */
    protected AudioItem(Parcel in)
    {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        final String sourceName = in.readString();
        // A null source written as a null string comes back as null instead of failing in valueOf.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    /**
     * An item with no fields set, standing for "no track".
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Trims the address and drops one trailing '/', so "http://a/b/ " gives "http://a/b".
     */
    public static String normalize(String url)
    {
        String result = url.trim();
        if (result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items are there and their normalized addresses are equal, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // A null item or address never matches, so two empty() items are not the same track.
        return a != null && b != null && a.url != null && b.url != null
               && normalize(a.url).equalsIgnoreCase(normalize(b.url));
    }

    public boolean isLocal()
    {
        return source == Source.ASSET;
    }

    public boolean isCacheable()
    {
        return source == Source.URL;
    }

    public boolean isShareable()
    {
        return source == Source.URL || source == Source.STREAM;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        final AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, this is exact and compares every field, so the same address with
        // different tags is not equal.
        return EqualityUtils.equal(title, other.title) && EqualityUtils.equal(artist, other.artist)
               && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year)
               && EqualityUtils.equal(url, other.url) && EqualityUtils.equal(description, other.description)
               && source == other.source;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields equals compares, so equal items give equal hashes.
        return Arrays.hashCode(new Object[] { title, artist, album, year, url, description, source });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // The source is stored by name, so reordering the enum constants does not change what is
        // read back.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
