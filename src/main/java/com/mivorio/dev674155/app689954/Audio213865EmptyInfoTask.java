package com.mivorio.dev674155.app689954;

final class Audio213865EmptyInfoTask implements Runnable {

    final AudioItem val$a;
    final Audio213865 this$0;

    Audio213865EmptyInfoTask(Audio213865 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with artist, album, year and shoutcast blanked,
        // because this path has no track info.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$a.description;
        this.this$0.updateTrackInfoText();
        // Set before showDialog(2), as in the listener path.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
