/*
 * Receives fetched track info for one item and shows it. It removes dialog 3 and clears the
 * fields, takes the title and description from the item and the artist, album and year from the
 * info, then shows dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class TrackInfoReadyListener
implements TrackInfoListener {
    final Audio199420 owner;
    final AudioItem   item;
    
    TrackInfoReadyListener( Audio199420 owner, AudioItem item ) {
        this.owner = owner;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo info ) {
        this.owner.removeDialog( 3 );
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, so the views show blanks
        // instead of null.
        if ( info != null ) {
            this.owner.trackInfoArtist  = info.artist;
            this.owner.trackInfoAlbum   = info.album;
            this.owner.trackInfoYear    = info.year;
        }
        else {
            this.owner.trackInfoArtist  = "";
            this.owner.trackInfoAlbum   = "";
            this.owner.trackInfoYear    = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Unlike TrackInfoEmptyRunnable, the dialog is prepared only after the fields are set and
        // the views updated.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog( 2 );
    }
}
