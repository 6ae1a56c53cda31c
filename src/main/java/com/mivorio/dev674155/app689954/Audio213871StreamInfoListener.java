/*
 * Forwards a successful stream result for its item to owner.showTrackInfo. On error it only keeps
 * the failing HTML for two codes and shows nothing.
 */
package com.mivorio.dev674155.app689954;

final class Audio213871StreamInfoListener implements TrackInfoStreamTask.StreamInfoCallback
{
	final Audio213871 owner;
	final AudioItem item;
	
	Audio213871StreamInfoListener(Audio213871 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String expandedHtml, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Every other code is dropped without
		// any action.
		switch (errorCode)
		{
			case TrackInfoStreamTask.ERROR_UNREACHABLE:
			case TrackInfoStreamTask.ERROR_BAD_PAGE:
				owner.lastBadHtml = expandedHtml;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo result)
	{
		// A null result is passed on unchanged.
		owner.showTrackInfo(item, result);
	}
}
