package com.mivorio.dev674155.app689954;

final class Audio213870$18 implements Runnable {
        final Audio213870 host;
        final AudioItem item;

        Audio213870$18(Audio213870 host, AudioItem item) {
            this.host = host;
            this.item = item;
        }

        @Override
        public final void run() {
            // This is the fallback without track info: only the item's title and description are
            // shown, and the other fields are blank.
            host.removeDialog(3);
                host.clearTrackDetails();
                host.prepareTrackInfoView();
                host.infoTitle = item.title;
                host.infoArtist = "";
                host.infoAlbum = "";
                host.infoYear = "";
                host.infoShoutcast = "";
                host.infoDescription = item.description;
                host.refreshTrackInfoView();
                host.showingTrackInfo = true;
                host.showDialog(2);
        }
    }
