/*
 * Holds an owner and an item. When run, it removes the getting-track-info dialog, clears the
 * owner's track info and ends its lookup. It then writes the fields and opens the track-info
 * dialog.
 */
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
        owner.removeDialog(Audio213873.DIALOG_GETTING_TRACK_INFO);
        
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
        // The flag is set before showDialog, so it is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio213873.DIALOG_TRACK_INFO);
    }
}
