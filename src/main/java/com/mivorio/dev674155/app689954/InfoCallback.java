/*
 * The single-method channel through which tag lookups hand TrackInfo back to their caller.
 */
package com.mivorio.dev674155.app689954;

/**
 * Answered on the main thread by a tag lookup (TrackInfoAssetTask, TrackInfoUrlTask): the file's
 * tags, or null when the file can't be read. A cancelled lookup doesn't answer.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
