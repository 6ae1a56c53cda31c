/*
 * Handles the track info lookup result for one item by closing the progress dialog, refilling the
 * owner's track info fields and opening the track info dialog. The title and description always
 * come from the item, while artist, album and year come from the result or become empty strings
 * when it is null.
 */
package com.mivorio.dev674155.app689954;

final class AudioMetadataCallback implements InfoCallback {
	
	final Audio213873 owner;
    final AudioItem item;
	
	AudioMetadataCallback(Audio213873 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio213873.DIALOG_GETTING_TRACK_INFO);
        
        owner.clearTrackInfo();
        
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.endTrackInfoLookup();
        owner.showDialog(Audio213873.DIALOG_TRACK_INFO);
    }
}
