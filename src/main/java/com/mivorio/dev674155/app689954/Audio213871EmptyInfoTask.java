package com.mivorio.dev674155.app689954;

final class Audio213871$18 implements Runnable
{
	final Audio213871 this$0;
	final AudioItem val$a;
	
	Audio213871$18(Audio213871 audio213871, AudioItem audioitem)
	{
		this$0 = audio213871;
		val$a = audioitem;
	}

	/**
	 * The same track-info display as with a successful lookup, but with no lookup data. Artist,
	 * album and year are always blank here.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio213871.resetTrackInfo(this$0);
		Audio213871.dismissLoadingState(this$0);
		// The loading state is dismissed before the fields are set, unlike the lookup callback,
		// which dismisses it just before showing the dialog.
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio213871.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
