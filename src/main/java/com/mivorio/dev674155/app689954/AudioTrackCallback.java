package com.mivorio.dev674155.app689954;

/**
 * Passes expansion results for a single item back to its owner.
 */
final class AudioTrackCallback implements TrackExpander.ExpansionCallback {
    
	AudioTrackCallback(Audio213873 owner, AudioItem item) {
        this.owner = owner;
	    this.item = item;
    }

    final Audio213873 owner;
    final AudioItem item;

    @Override
    public final void onResult(ExpansionResult result) {
        owner.showTrackInfo(item, result);
	}

    @Override
	public final void onFailure(String html, int result) {
        // Only failure codes -3 and -1 keep the HTML in owner.lastBadHtml. Other codes leave it
        // unchanged.
        switch (result) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
