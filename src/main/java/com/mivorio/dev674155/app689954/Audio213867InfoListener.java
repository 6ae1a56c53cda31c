/*
 * Callback that fills the owner's track info fields for one item once a lookup answers, then swaps
 * the progress dialog (3) for the info dialog (2). The item gives title and description, and the
 * answer gives artist, album and genre, or blanks when it is null.
 */
package com.mivorio.dev674155.app689954;

final class Audio213867InfoListener implements InfoCallback {
	final Audio213867 owner;
	final AudioItem item;

	Audio213867InfoListener(Audio213867 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoGenre = info.genre;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// Comment is always blanked, whatever the answer holds.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoVisible = true;
		// The lookup is over before the dialog opens, so a saved state no longer restarts it.
		owner.endTrackInfoLookup();
		owner.showDialog(2);
	}
}
