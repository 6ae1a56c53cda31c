/*
 * Both outcomes of a stream task end in owner.showTrackInfo for the same item. onResult passes the
 * result through. onError keeps the failing url for the two listed codes, then passes
 * TrackInfo.empty().
 */
package com.mivorio.dev674155.app689954;

/**
 * Passes a stream's status on to the owner for display.
 */
final class Audio213870StreamInfoListener implements TrackInfoStreamTask.StreamInfoCallback {
        final Audio213870 owner;
        final AudioItem item;

        Audio213870StreamInfoListener(Audio213870 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo result) {
            // The result is passed on as is, null included.
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the url on the owner; every other code is ignored.
            switch (code) {
                case TrackInfoStreamTask.ERROR_UNREACHABLE:
                case TrackInfoStreamTask.ERROR_BAD_PAGE:
                // This overwrites any url kept from an earlier error.
                owner.lastBadHtml = url;

                default:
                break;
            }
            // Without the station's status the dialog shows the item's title and description.
            owner.showTrackInfo(item, TrackInfo.empty());
        }
    }
