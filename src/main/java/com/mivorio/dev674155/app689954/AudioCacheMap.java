/*
 * Keeps per-URI cache entries in one map guarded by the object's monitor: local path, completion
 * flag, state and playback position. Writers go through entry(), which creates a default entry on
 * first touch, so any setter makes contains() true for that URI. Readers never create entries and
 * answer defaults for unknown URIs. Only status changes reach the listener, which is called after
 * the lock is released. The map travels as a parcel, so writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.mivorio.dev674155.app689954;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev674155.app689954.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI. The service changes it on the main thread while the screens'
 * background tasks read it, so every access holds its lock. Its parcel goes in intents to the saver
 * and from the loader, and into the saved file; the listener is not parceled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this. Every method that touches it is synchronized or runs in a synchronized
     * block, except CREATOR, which fills a map that no other thread holds yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers must hold the lock. A missing key gets a fresh default entry: after setProgress(uri,
     * 5) on an unknown uri, getStatus still answers NONE and isCached answers false.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /** A copy, so the caller reads one consistent entry. */
    @Override
    public synchronized CacheItem getItem(String fromUri) {
        // An unknown URI yields the defaults: localPath "", complete false, state NONE and
        // progress 0. Changing the copy leaves the map unchanged.
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(fromUri);
        if (item != null) {
            copy.localPath = item.localPath;
            copy.complete = item.complete;
            copy.state = item.state;
            copy.progress = item.progress;
        }
        return copy;
    }

    @Override
    public String getCachePath() {
        return new File(MivorioApplication.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setStatusAt(String fromUri, int position, CacheState status) {
        // Position and status are set under two separate lock holds, so a reader in between may
        // see the new position with the old state.
        synchronized (this) {
            entry(fromUri).progress = position;
        }
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheState status) {
        CacheListener l;
        synchronized (this) {
            entry(fromUri).state = status;
            // The listener is read under the lock but called outside it, so listener code never
            // runs while the map is locked.
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setLocalPath(String fromUri, String filePath) {
        entry(fromUri).localPath = filePath;
    }

    @Override
    public synchronized void setComplete(String fromUri, boolean completed) {
        entry(fromUri).complete = completed;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getLocalPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.localPath : "";
    }

    @Override
    public String getFileName(String fromUri) {
        // An unknown URI gives the path "", whose file name is also "".
        return new File(getLocalPath(fromUri)).getName();
    }

    /** The URI's hash keeps apart files of the same name from different places. */
    @Override
    public String createLocalPath(String fromUri) {
        // Integer.toHexString prints a negative hash in two's complement, so a hash of -1 becomes
        // "ffffffff". The rest of the name is URLUtil's guess from the URI.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.localPath);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in exactly the order writeToParcel writes them. An unknown state
            // name makes CacheState.valueOf throw IllegalArgumentException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.localPath = in.readString();
                item.complete = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
