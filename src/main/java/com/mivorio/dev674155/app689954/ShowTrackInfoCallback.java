/*
 * Ties one AudioItem to the answer of a TrackInfoStreamTask. onResult passes the status, together
 * with that item, to Audio213868.showTrackInfo. onError keeps the text it receives (the stream's
 * URL, as TrackInfoStreamTask passes it) in lastBadHtml, and does nothing else on an error.
 */
package com.mivorio.dev674155.app689954;

/**
 * Stream info callback that shows the track info for item once the info has loaded.
 */
final class ShowTrackInfoCallback implements TrackInfoStreamTask.StreamInfoCallback {
	final AudioItem item;
	final Audio213868 audio;

	ShowTrackInfoCallback(final Audio213868 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult(final TrackInfo info) {
		this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String str, final int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; all other codes are
        // dropped.
        switch (i) {
            case TrackInfoStreamTask.ERROR_UNREACHABLE:
            case TrackInfoStreamTask.ERROR_BAD_PAGE:
                this.audio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
