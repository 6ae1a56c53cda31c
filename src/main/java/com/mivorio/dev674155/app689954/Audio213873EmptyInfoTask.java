package com.mivorio.dev674155.app689954;

/**
 * Shows the dialog with only the item's own title and description, and every fetched field left
 * blank.
 */
final class Audio213873EmptyInfoTask implements Runnable {
    
    Audio213873EmptyInfoTask(Audio213873 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    final Audio213873 owner;
    final AudioItem item;
    
    @Override
	public final void run() {
        // Dialog 3 shows progress while the track info is fetched
        owner.removeDialog(3);
        
        owner.clearTrackInfo();
        // Here endTrackInfoLookup runs before the fields are filled in, unlike in
        // AudioMetadataCallback.
        owner.endTrackInfoLookup();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Dialog 2 shows the track info
        owner.showDialog(2);
    }
}
