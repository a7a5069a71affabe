/*
 * Runnable that shows the track-info dialog for an item whose metadata was not fetched. It removes
 * dialog 3, clears and prepares the fields, fills the title and description from the item, blanks
 * the other fields and shows dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class TrackInfoEmptyRunnable
implements Runnable {
    final Audio199420 owner;
    final AudioItem   item;
    
    TrackInfoEmptyRunnable( Audio199420 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum  = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
