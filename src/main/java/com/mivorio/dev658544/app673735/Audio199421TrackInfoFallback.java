/*
 * Shows the Audio199421 track-info dialog for one item with just its title and description, the
 * other fields blank, after dropping dialog 3.
 */
package com.mivorio.dev658544.app673735;

final class Audio199421TrackInfoFallback implements Runnable {
    final Audio199421 audio;
    final AudioItem item;

    Audio199421TrackInfoFallback(Audio199421 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The dialog is prepared before its fields are filled and the views updated.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
