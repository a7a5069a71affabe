/*
 * Removes managed dialog 3 of the Audio199371 screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199371ErrorToast implements Runnable
{
    final Audio199371 audio;
    
    Audio199371ErrorToast(Audio199371 audio) { this.audio = audio; }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
