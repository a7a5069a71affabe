/*
 * Runnable posted when no tags can be had for an Audio199401 item. It removes dialog 3, clears the
 * track info, fills only the title and description from the item, marks showingTrackInfo and shows
 * dialog 2. Artist, album and year stay blank even though the item has fields of those names.
 */
package com.mivorio.dev658544.app673735;

final class Audio199401TrackInfoFallback
implements Runnable {
    final Audio199401 activity;
    final AudioItem item;

    Audio199401TrackInfoFallback(Audio199401 audio199401, AudioItem audioItem) {
        this.activity = audio199401;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Prepared before the fields are set. updateTrackInfoViews below applies them.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
