package com.mivorio.dev674155.app689954;

final class Audio213870$17 implements InfoCallback {
        final Audio213870 host;
        final AudioItem item;

        Audio213870$17(Audio213870 host, AudioItem item) {
            this.host = host;
            this.item = item;
        }

        /**
         * The fields are filled before refresh so the view reads the new values. A null trackinfo
         * blanks artist, album and year instead of leaving old values.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            host.removeDialog(3);
                host.clearTrackDetails();
                host.infoTitle = item.title;
                if (trackinfo != null) {
                    host.infoArtist = trackinfo.artist;
                    host.infoAlbum = trackinfo.album;
                    host.infoYear = trackinfo.year;
                } else {
                    host.infoArtist = "";
                    host.infoAlbum = "";
                    host.infoYear = "";
                }
                host.infoShoutcast = "";
                host.infoDescription = item.description;
                host.refreshTrackInfoView();
                host.showingTrackInfo = true;
                host.prepareTrackInfoView();
                host.showDialog(2);
        }
    }
