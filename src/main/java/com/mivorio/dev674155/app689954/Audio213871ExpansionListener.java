package com.mivorio.dev674155.app689954;

final class Audio213871$16 implements ExpansionHost.ExpansionCallback
{
	final Audio213871 this$0;
	final AudioItem val$a;
	
	Audio213871$16(Audio213871 audio213871, AudioItem audioitem)
	{
		this$0 = audio213871;
		val$a = audioitem;
	}

	@Override
	public final void onError(String expandedHtml, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Every other code is dropped without
		// any action.
		switch (errorCode)
		{
			case -3:
			case -1:
				this$0.lastBadHtml = expandedHtml;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo expansionresult)
	{
		this$0.showTrackInfo(val$a, expansionresult);
	}
}
