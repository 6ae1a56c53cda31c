/*
 * Listener for a stream status lookup of one item. A result goes straight to the owner's
 * showTrackInfo with the item, and an error first records the failing url for two codes, then
 * shows the item with TrackInfo.empty().
 */
package com.mivorio.dev674155.app689954;

final class Audio213867StreamInfoListener implements TrackInfoStreamTask.StreamInfoCallback {
	final Audio213867 owner;
	final AudioItem item;
	
	Audio213867StreamInfoListener(Audio213867 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Code -3 falls through to -1, so both store the url. Every other code is dropped. The
		// info dialog then opens without the stream's status.
		switch (code) {
		case TrackInfoStreamTask.ERROR_UNREACHABLE:
		
		case TrackInfoStreamTask.ERROR_BAD_PAGE:
			owner.lastBadHtml = url;
			break;

		default:
			break;

		}		
		owner.showTrackInfo(this.item, TrackInfo.empty());
	}
}
