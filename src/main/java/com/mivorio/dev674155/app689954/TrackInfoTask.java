/*
 * Base of the three lookups. Subclasses supply doInBackground and onPostExecute. The two file-tag
 * tasks share readTags and release, so both read the same five keys and free the retriever the
 * same way.
 */
package com.mivorio.dev674155.app689954;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: a stream's status (TrackInfoStreamTask) or a file's tags
 * (TrackInfoAssetTask, TrackInfoUrlTask). The screens keep the running one to stop it with
 * cancel(true).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** The tags of the retriever's source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the source lacks. A file without tags therefore
        // still yields a non-null TrackInfo with null tag fields, unlike a failure, which the
        // subclasses report as a null result.
        TrackInfo tags = new TrackInfo();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Called from finally blocks. Catching the IOException keeps a failed release from
            // replacing the task's result.
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
