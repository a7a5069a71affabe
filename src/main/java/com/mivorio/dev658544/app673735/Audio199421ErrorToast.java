/*
 * Removes dialog 3 from the Audio199421 screen and shows the unable-to-get-track-info toast.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199421ErrorToast implements Runnable {
    final Audio199421 audio;

    Audio199421ErrorToast(Audio199421 outer)
    {
        audio = outer;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
