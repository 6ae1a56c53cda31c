/*
 * Fills the owner's info fields from the item alone and opens dialog 2, after removing dialog 3
 * and ending the owner's lookup. It keeps the owner and item it was built with and reads the item
 * only when run.
 */
package com.mivorio.dev674155.app689954;

final class Audio213870EmptyInfoTask implements Runnable {
        final Audio213870 owner;
        final AudioItem item;

        Audio213870EmptyInfoTask(Audio213870 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // This is the fallback without track info: only the item's title and description are
            // shown, and the other fields are blank.
            owner.removeDialog(3);
                owner.clearTrackDetails();
                owner.endTrackInfoLookup();
                owner.infoTitle = item.title;
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
                owner.infoShoutcast = "";
                owner.infoDescription = item.description;
                owner.resetTrackInfoScroll();
                // The flag is set before showDialog(2), so it is already true when the dialog
                // opens.
                owner.showingTrackInfo = true;
                owner.showDialog(2);
        }
    }
