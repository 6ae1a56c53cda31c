package com.mivorio.dev674155.app689954;

/**
 * Passes stream status results for a single item back to its owner.
 */
final class AudioTrackCallback implements TrackInfoStreamTask.StreamInfoCallback {
    
	AudioTrackCallback(Audio213873 owner, AudioItem item) {
        this.owner = owner;
	    this.item = item;
    }

    final Audio213873 owner;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo result) {
        owner.showTrackInfo(item, result);
	}

    @Override
	public final void onError(String url, int code) {
        // Only failure codes -3 and -1 keep the URL in owner.lastBadHtml. Other codes leave it
        // unchanged.
        switch (code) {
        case TrackInfoStreamTask.ERROR_UNREACHABLE:
        case TrackInfoStreamTask.ERROR_BAD_PAGE:
            owner.lastBadHtml = url;
            break;
        }
        new TrackInfoErrorTask(owner).run();
    }
}
