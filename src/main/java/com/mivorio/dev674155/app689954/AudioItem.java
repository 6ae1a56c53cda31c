/*
 * A parcelable track record. Its source type decides how the url is treated: played from assets,
 * shared, or downloaded. For playback, a track's identity is its source, url and title together.
 * TrackType.parse turns configured names into types and defaults to FILE.
 */
package com.mivorio.dev674155.app689954;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The url is a remote address, a local path, or for ASSET tracks a path
 * below the playlist's asset folder.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track a screen's track-types array names (case does not matter). PODCAST tracks
     * are feeds that the playlist expander replaces with the feed's items.
     */
    public enum TrackType
    {
        FILE, ASSET, STREAM, PODCAST;

        public boolean isLive()
        {
            return this == STREAM;
        }

        boolean isExpandable()
        {
            return this == PODCAST;
        }

        /** An unknown or missing name counts as a plain FILE. */
        static TrackType parse(String name)
        {
            if (name != null)
            {
                // Matching trims and upper-cases with Locale.US, so " stream " gives STREAM
                // whatever the device language, while "video" falls through to FILE.
                for (TrackType type : values())
                    if (type.name().equals(name.trim().toUpperCase(Locale.US)))
                        return type;
            }
            return FILE;
        }
    }

    /**
     * A single shared instance, so isSame(empty(), empty()) is true by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType source;

    public AudioItem(TrackType source, String url, String title, String description)
    {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** The item that stands for "no track"; it is the same track as no real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // isSame(null, x) is false, and isSame(x, null) reaches isSameTrack(null), which is also
        // false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Artist, album, year and description are ignored, so refreshed tags never make a track
        // count as a different one.
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    /** Whether the url is a web address worth sharing (assets and local files are not). */
    public boolean showUrl()
    {
        return source != TrackType.ASSET && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file can be downloaded into the cache; streams and assets cannot. */
    public boolean isDownloadable()
    {
        return source == TrackType.FILE && showUrl();
    }

    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Source goes first, then the constructor's three strings in constructor order. CREATOR
        // depends on this order.
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the four readString calls consume source,
            // url, title and description in the order they were written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
