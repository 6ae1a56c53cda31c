/*
 * Takes a lookup's TrackInfo for one item, moves it into the owner's info fields and opens dialog
 * 2. Title and description always come from the item. Only artist, album and year come from the
 * result, and the shoutcast field is always blanked.
 */
package com.mivorio.dev674155.app689954;

final class Audio213870InfoListener implements InfoCallback {
        final Audio213870 owner;
        final AudioItem item;

        Audio213870InfoListener(Audio213870 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * The fields are filled before dialog 2 so the view reads the new values. A null trackinfo
         * blanks artist, album and year instead of leaving old values.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
                owner.clearTrackDetails();
                owner.infoTitle = item.title;
                if (trackinfo != null) {
                    owner.infoArtist = trackinfo.artist;
                    owner.infoAlbum = trackinfo.album;
                    owner.infoYear = trackinfo.year;
                } else {
                    owner.infoArtist = "";
                    owner.infoAlbum = "";
                    owner.infoYear = "";
                }
                owner.infoShoutcast = "";
                owner.infoDescription = item.description;
                owner.resetTrackInfoScroll();
                owner.showingTrackInfo = true;
                // The lookup ends only after every field is set, right before the dialog opens.
                owner.endTrackInfoLookup();
                owner.showDialog(2);
        }
    }
