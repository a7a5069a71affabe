/*
 * Passes the result of a metadata download to the Audio199420 screen. Stream info goes to
 * showTrackInfo for the stored item; on status -3 or -1 the file is recorded in lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev658544.app673735;

final class TrackInfoDownloadCallback
implements MetadataFetchTask.DownloadCallback {
    final Audio199420 owner;
    final AudioItem   item;
    
    TrackInfoDownloadCallback( Audio199420 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo( StreamInfo info ) {
        this.owner.showTrackInfo( this.item, info );
    }

    @Override
    public final void onError( String file, int statusCode ) {
        if ( statusCode == -3 || statusCode == -1 ) {
            this.owner.lastBadHtml = file;
        }
    }
}
