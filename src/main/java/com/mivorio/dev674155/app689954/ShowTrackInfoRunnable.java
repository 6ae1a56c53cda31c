/*
 * Fills Audio213868's track-info fields without any lookup result. It removes the progress dialog,
 * clears the old info and ends the lookup, then sets the title and description from the item and
 * blanks the four tag fields. The show dialog is displayed only after showingTrackInfo is set.
 */
package com.mivorio.dev674155.app689954;

/**
 * Shows track info from the item alone. It follows the same steps as InfoLoadedCallback, with
 * every tag field empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio213868 audio;

	ShowTrackInfoRunnable(final Audio213868 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		this.audio.removeDialog(Audio213868.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearTrackInfo();
		this.audio.endTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio213868.DIALOG_SHOW_TRACK_INFO);
	}
}
