package com.mivorio.dev674155.app689954;

/**
 * Passes an expansion result on to the host for display.
 */
final class Audio213870$16 implements ExpansionHost.ExpansionCallback {
        final Audio213870 host;
        final AudioItem item;

        Audio213870$16(Audio213870 host, AudioItem item) {
            this.host = host;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo expansionresult) {
            host.showTrackInfo(item, expansionresult);
        }

        @Override
        public final void onError(String lastBadHtml, int j) {
            // Only codes -3 and -1 store the text on the host; every other code is ignored.
            switch (j) {
                case -3:
                case -1:
                host.lastBadHtml = lastBadHtml;

                default:
                break;
            }
            // Without the station's status the dialog shows the item's title and description.
            host.showTrackInfo(item, TrackInfo.empty());
        }
    }
