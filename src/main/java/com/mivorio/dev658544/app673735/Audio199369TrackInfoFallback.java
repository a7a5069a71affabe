/*
 * Fills the owner's track-info fields from the item alone and opens dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev658544.app673735;

final class Audio199369TrackInfoFallback implements Runnable
{
    final Audio199369 outer;
    final AudioItem track;

    Audio199369TrackInfoFallback(Audio199369 audio, AudioItem item)
    {
        outer = audio;
        track = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with every other info field empty.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the track-info callback, this path prepares the dialog before the fields are set
        // and the views updated.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
