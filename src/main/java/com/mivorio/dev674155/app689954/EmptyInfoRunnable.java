/*
 * Fills outer's track info fields for one item with only its title and url and blanks the rest,
 * then marks the info ready and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev674155.app689954;

final class EmptyInfoRunnable implements Runnable
{
    EmptyInfoRunnable(Audio213866 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio213866 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio213866.clearTrackInfo(outer);
        // Unlike InfoLoadCallback, this ends the lookup before the fields are filled.
        Audio213866.endTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio213866.updateTrackInfoText(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
