/*
 * Completion callback for a file tag lookup of one item in the Audio213869 screen. The item gives
 * title and description, the answer gives artist, album and year, and shoutcast is always blanked.
 * All fields are set first; the owner's lookup is ended just before dialog 2 opens.
 */
package com.mivorio.dev674155.app689954;

/**
 * Fills the info fields for one item once its track info has loaded, then shows dialog 2.
 */
final class Audio213869InfoListener implements InfoCallback
{
    final Audio213869 owner;
    final AudioItem item;

    Audio213869InfoListener(Audio213869 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        // Null track info clears artist, album and year, so values from a track shown earlier are
        // not carried over.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog so that the flag is already true when the dialog is created.
        owner.showingTrackInfo = true;
        // Ended only after every field is filled, right before the dialog is shown.
        owner.endTrackInfoLookup();
        owner.showDialog(2);
    }
}
