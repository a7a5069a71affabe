/*
 * Runnable that removes dialog 3 and then opens dialog 2 for one AudioItem, showing only its title
 * and description.
 */
package com.mivorio.dev658544.app673735;

final class Audio199366TrackInfoFallback implements Runnable {
    final Audio199366 owner;
    final AudioItem item;

    Audio199366TrackInfoFallback(Audio199366 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // prepareTrackInfoDialog is called before the fields are set, unlike in the TrackInfo
        // callback, where it follows updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // No track info is available on this path, so artist, album, year and shoutcast are all
        // set to empty strings.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
