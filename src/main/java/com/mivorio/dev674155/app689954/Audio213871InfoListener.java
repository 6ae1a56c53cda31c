package com.mivorio.dev674155.app689954;

final class Audio213871$17 implements InfoCallback
{
	final Audio213871 this$0;
	final AudioItem val$a;
	
	Audio213871$17(Audio213871 audio213871, AudioItem audioitem)
	{
		this$0 = audio213871;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled in. Dialog 2 is shown only after the
		// views are updated.
		this$0.removeDialog(3);
		Audio213871.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$a.title;
		// With no trackInfo the artist, album and year are blanked. Title and description still
		// come from val$a.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio213871.updateTrackInfoViews(this$0);
		// Set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		Audio213871.dismissLoadingState(this$0);
		this$0.showDialog(2);
	}
}
