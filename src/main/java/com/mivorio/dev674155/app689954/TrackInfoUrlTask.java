/*
 * Chooses the MediaMetadataRetriever source by the string's prefix and reads the tags through
 * readTags. It releases the retriever in every case. The tags, or null when the source can't be
 * opened, go to the callback on the main thread.
 */
package com.mivorio.dev674155.app689954;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file or of a remote one by its http(s) URL. */
public class TrackInfoUrlTask extends TrackInfoTask<String> {

    private final InfoCallback callback;

    public TrackInfoUrlTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any string starting with "http", "https" included, takes the remote route with an
            // empty header map, so no extra request headers are sent. Anything else is passed to
            // setDataSource as a path.
            if (urls[0].startsWith("http")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        callback.onTrackInfo(tags);
    }
}
