package com.mivorio.dev674155.app689954;

final class Audio213867ExpansionListener implements ExpansionHost.ExpansionCallback {
	final Audio213867 owner;
	final AudioItem item;
	
	Audio213867ExpansionListener(Audio213867 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo result) {
		owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String message, int id) {
		// Id -3 falls through to -1, so both store the message. Every other id is dropped. The
		// info dialog then opens without the stream's status.
		switch (id) {
		case -3:
		
		case -1:
			owner.lastErrorMessage = message;
			break;

		default:
			break;

		}		
		owner.showTrackInfo(this.item, TrackInfo.empty());
	}
}
