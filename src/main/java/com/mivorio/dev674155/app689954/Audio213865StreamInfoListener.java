/*
 * Forwards a stream info task's outcome to its owner, along with the item it was built for, and
 * records the failing address on the owner for two of the error codes. It keeps no state beyond
 * the owner and the item fixed at construction, so one instance serves one lookup.
 */
package com.mivorio.dev674155.app689954;

final class Audio213865StreamInfoListener implements TrackInfoStreamTask.StreamInfoCallback {

    final Audio213865 owner;
    final AudioItem item;

    Audio213865StreamInfoListener(Audio213865 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        // Passes the item captured at construction, so the result is applied to that item and not
        // to whichever item is current.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
        switch (code) {
            case TrackInfoStreamTask.ERROR_UNREACHABLE:
            case TrackInfoStreamTask.ERROR_BAD_PAGE:
                owner.lastBadHtml = url;
                break;
            case -2:
            case 0:
            default:
                break;
        }
    }
}
