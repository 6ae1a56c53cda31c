/*
 * Runnable that fills the owner's track-info fields from an item's title and description alone,
 * leaves the other fields empty, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev674155.app689954;

final class Audio213867EmptyInfoTask implements Runnable {
	final Audio213867 owner;
	final AudioItem item;
	
	Audio213867EmptyInfoTask(Audio213867 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The lookup is ended before the fields are assigned, so this item's values are written
		// last.
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoVisible = true;
		owner.showDialog(2);
	}
}
