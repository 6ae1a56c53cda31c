/*
 * A plain mutable record of one cached URI, whose public fields the cache map sets directly. A new
 * item starts with localPath "", complete false, state NONE and progress 0.
 */
package com.mivorio.dev674155.app689954;

/** One entry of the audio cache. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String localPath = "";
    /** True once the file at localPath was downloaded completely. */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /** The playback position. */
    public int progress;

    /** A new entry for a URI the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
