/*
 * Fills an owner's track info from a single item and opens dialog 2, for when no fetched track
 * info exists. The owner and the item are fixed at construction. run first closes dialog 3 and
 * ends the owner's lookup, and only then writes the fields, so the info dialog opens with the
 * item's own title and description.
 */
package com.mivorio.dev674155.app689954;

final class Audio213865EmptyInfoTask implements Runnable {

    final AudioItem item;
    final Audio213865 owner;

    Audio213865EmptyInfoTask(Audio213865 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with artist, album, year and shoutcast blanked,
        // because this path has no track info.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetTrackInfoScroll();
        // Set before showDialog(2), as in the listener path.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
