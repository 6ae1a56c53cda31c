/*
 * Receives a lookup's TrackInfo for one item, writes it into the owner's trackInfo fields through
 * Audio213871's static helpers, and opens the track-info dialog. It matches the empty-info task
 * except that artist, album and year come from the result when there is one.
 */
package com.mivorio.dev674155.app689954;

final class Audio213871InfoListener implements InfoCallback
{
	final Audio213871 owner;
	final AudioItem item;
	
	Audio213871InfoListener(Audio213871 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the fields are filled in. The track-info dialog is
		// shown only after the views are updated.
		owner.removeDialog(Audio213871.DIALOG_GETTING_TRACK_INFO);
		Audio213871.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// With no trackInfo the artist, album and year are blanked. Title and description still
		// come from item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is never taken from trackInfo and is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio213871.resetTrackInfoScroll(owner);
		// Set before the track-info dialog is shown.
		owner.showingTrackInfo = true;
		// The lookup ends only after all the fields are set.
		Audio213871.endTrackInfoLookup(owner);
		owner.showDialog(Audio213871.DIALOG_TRACK_INFO);
	}
}
