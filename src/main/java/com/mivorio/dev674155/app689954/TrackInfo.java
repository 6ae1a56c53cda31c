/*
 * One class serves both kinds of lookup. TrackInfoStreamTask fills the numeric fields and
 * songTitle, while the tag tasks fill the String tag fields. Which fields hold anything therefore
 * depends on the task that built the value.
 */
package com.mivorio.dev674155.app689954;

/**
 * What a track-info lookup found: a live stream's status as its SHOUTcast server's /7.html page
 * gives it (TrackInfoStreamTask), or a file's tags (TrackInfoAssetTask, TrackInfoUrlTask).
 */
public class TrackInfo {

    /**
     * Every caller of empty() shares this one instance, so writing its public fields changes it
     * for all of them.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** The stream status: 0 when the server has no source, anything else when it is on air. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts as "", and that is what getSongTitle returns for tag results and for empty().
     */
    String songTitle = "";

    /** The file's tags, null where the file has none. */
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The one "nothing found" value; callers tell it apart by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song the stream is playing, "" when none is known. */
    public String getSongTitle() {
        return songTitle;
    }
}
