/*
 * Handles a finished track-info lookup for its owner: it closes dialog 3, fills the owner's
 * track-info fields and shows dialog 2.
 */
package com.mivorio.dev674155.app689954;

final class Audio213865InfoListener implements InfoCallback {

    final Audio213865 owner;
    final AudioItem item;

    Audio213865InfoListener(Audio213865 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // The flag and the lookup state are updated before showDialog(2), so the dialog opens with
        // the fields already set.
        this.owner.showingTrackInfo = true;
        this.owner.endTrackInfoLookup();
        this.owner.showDialog(2);
    }
}
