/*
 * Runs off the main thread. It opens a MediaMetadataRetriever on the byte range the descriptor
 * names and reads the tags through the shared readTags. It releases the retriever and closes the
 * descriptor on every path. The tags, or null on failure, reach the callback on the main thread.
 */
package com.mivorio.dev674155.app689954;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset through its AssetFileDescriptor, which it closes. */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor> {

    private final InfoCallback callback;

    public TrackInfoAssetTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own slice of the file behind the
            // descriptor, rather than the whole file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened surfaces as a RuntimeException. The null result then
            // reaches onTrackInfo.
            return null;
        } finally {
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo tags) {
        callback.onTrackInfo(tags);
    }
}
