/*
 * Copies a TrackInfo's artist, album and year onto outer for one item, or blanks them when the
 * result is null, taking title and url from the item. Dialog 3 is removed first and dialog 2 shown
 * last.
 */
package com.mivorio.dev674155.app689954;

final class InfoLoadCallback implements InfoCallback
{
    InfoLoadCallback(Audio213866 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio213866 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio213866.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio213866.updateTrackInfoText(outer);
        outer.trackInfoReady = true;

        // All fields and the ready flag are set before the lookup ends and the dialog opens.
        Audio213866.endTrackInfoLookup(outer);
        outer.showDialog(2);
    }
}
