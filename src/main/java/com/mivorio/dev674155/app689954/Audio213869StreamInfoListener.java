/*
 * Listener for a stream status lookup of one item in the Audio213869 screen. A result goes to the
 * owner's showTrackInfo together with the item. An error only records the url for two codes, and
 * nothing else is done here on error.
 */
package com.mivorio.dev674155.app689954;

/**
 * Completion callback for expanding one item's stream URL.
 */
final class Audio213869StreamInfoListener implements TrackInfoStreamTask.StreamInfoCallback
{
    final Audio213869 owner;
    final AudioItem item;

    Audio213869StreamInfoListener(Audio213869 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result)
    {
        // The owner decides what is shown for this result and item.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the returned string as lastBadHtml. Other failure codes are
        // ignored.
        switch (code)
        {
        case TrackInfoStreamTask.ERROR_UNREACHABLE:
        case TrackInfoStreamTask.ERROR_BAD_PAGE:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
