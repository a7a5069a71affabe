/*
 * Closes the held activity's dialog 3, then shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199401ErrorToast
implements Runnable {
    final Audio199401 activity;

    Audio199401ErrorToast(Audio199401 audio199401) {
        this.activity = audio199401;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
