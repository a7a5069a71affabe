/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audio199420 owner;
    
    TrackInfoErrorRunnable( Audio199420 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
