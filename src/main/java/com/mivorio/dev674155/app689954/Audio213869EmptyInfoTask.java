/*
 * Runnable that opens the info dialog for an item using only fields the item already holds. It
 * ends the owner's lookup before any field is filled, so no task or pending item is left behind.
 */
package com.mivorio.dev674155.app689954;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audio213869EmptyInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio213869 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.endTrackInfoLookup();
        // Title and description come from the item itself, so they show even with no lookup at
        // all.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Dialog 3 was removed at the top of this method, before dialog 2 is shown here.
        owner.showDialog(2);
    }

    Audio213869EmptyInfoTask(Audio213869 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
