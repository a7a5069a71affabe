/*
 * Shows track info for one AudioItem: it removes dialog 3, resets the owner's fields and fills
 * them from the item and the TrackInfo, then updates the views and opens dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199366TrackInfoCallback implements TrackInfoListener
{
    final Audio199366 owner;
    final AudioItem item;

    Audio199366TrackInfoCallback(Audio199366 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // When info is null the dialog still opens, with artist, album and year empty and only the
        // item's title and description shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
