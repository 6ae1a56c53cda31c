package com.mivorio.dev674155.app689954;

/**
 * Hands a stream's status for one item to Audio213866.showTrackInfo.
 */
final class TrackLoadCallback implements TrackInfoStreamTask.StreamInfoCallback
{
    TrackLoadCallback(Audio213866 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio213866 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo result)
    {
        Audio213866.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        // Only status codes -1 and -3 store the url on outer. Every other code is ignored.
        switch (statusCode)
        {
            case TrackInfoStreamTask.ERROR_BAD_PAGE:
            case TrackInfoStreamTask.ERROR_UNREACHABLE:
            {
                outer.lastBadHtml = url;
                break;
            }
        }
    }
}
