/*
 * Shows the owner's track-info dialog for one item without lookup data. It works on the stored
 * owner through Audio213871's static helpers and dialog constants.
 */
package com.mivorio.dev674155.app689954;

final class Audio213871EmptyInfoTask implements Runnable
{
	final Audio213871 owner;
	final AudioItem item;
	
	Audio213871EmptyInfoTask(Audio213871 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The same track-info display as with a successful lookup, but with no lookup data. Artist,
	 * album and year are always blank here.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio213871.DIALOG_GETTING_TRACK_INFO);
		Audio213871.resetTrackInfo(owner);
		Audio213871.endTrackInfoLookup(owner);
		// The lookup is ended before the fields are set, unlike the lookup callback, which ends
		// it just before showing the dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The shoutcast field is blank here as well.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio213871.resetTrackInfoScroll(owner);
		// The flag is set before showDialog, in the same order as the lookup callback.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio213871.DIALOG_TRACK_INFO);
	}
}
