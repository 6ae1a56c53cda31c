/*
 * Carries a finished tag lookup back to the Audio213868 screen. It writes the screen's track-info
 * fields, combining the item's own title and description with the looked-up tags. It then ends the
 * lookup and opens the info dialog.
 */
package com.mivorio.dev674155.app689954;

/**
 * Fills the track info fields from a TrackInfo result. A null result sets artist, album and year
 * to empty strings instead of keeping earlier values.
 */
final class InfoLoadedCallback implements InfoCallback {
	final AudioItem item;
	final Audio213868 audio;

	InfoLoadedCallback(final Audio213868 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo tempInfo) {
		// The progress dialog is removed and the fields are reset and refilled before the views
		// are refreshed and the track-info dialog is shown.
		this.audio.removeDialog(Audio213868.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearTrackInfo();
		// Title and description always come from the playlist item, not from the file's tags, so a
		// tag title never replaces the item's title.
		this.audio.trackInfoTitle = this.item.title;
		if (tempInfo != null) {
			this.audio.trackInfoArtist = tempInfo.artist;
			this.audio.trackInfoAlbum = tempInfo.album;
			this.audio.trackInfoYear = tempInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.endTrackInfoLookup();
		this.audio.showDialog(Audio213868.DIALOG_SHOW_TRACK_INFO);
	}
}
