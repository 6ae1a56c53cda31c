/*
 * Every entry is keyed by the source URI string. Each setter names the URI and one attribute, so
 * callers update an entry field by field. A registered CacheListener receives the audio file and
 * its new CacheState when a status changes.
 */
package com.mivorio.dev674155.app689954;

import com.mivorio.dev674155.app689954.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one entry per audio URI, with its local file, its
 * completeness, its status and its playback position. Setters create the entry of an unknown URI.
 */
public interface AudioCache {
    interface CacheListener {
        void onStatusChanged(String audioFile, CacheState status);
    }

    /**
     * Returns the whole CacheItem entry for the URI in one call.
     */
    CacheItem getItem(String fromUri);

    /** The directory that holds the cached files; never null. */
    String getCachePath();

    void setListener(CacheListener listener);

    /** The playback position within the file. */
    void setProgress(String fromUri, int progress);

    /**
     * Sets the status together with a position for the one URI.
     */
    void setStatusAt(String fromUri, int position, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setLocalPath(String fromUri, String filePath);

    void setComplete(String fromUri, boolean completed);

    /**
     * True for any entry of the URI, complete or not, while isCached also needs the download to be
     * complete.
     */
    boolean contains(String fromUri);

    /** True when the URI has an entry whose file was downloaded completely. */
    boolean isCached(String fromUri);

    /** NONE for an unknown URI. */
    CacheState getStatus(String fromUri);

    /** "" for an unknown URI. */
    String getLocalPath(String fromUri);

    String getFileName(String fromUri);

    /** A path inside getCachePath() for the URI's file. */
    String createLocalPath(String fromUri);
}
