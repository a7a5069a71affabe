/*
 * Removes managed dialog 3 of the Audio199369 screen and shows the unable_to_get_track_info string
 * as a long toast; the duration 1 is the value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199369ErrorToast implements Runnable
{
    final Audio199369 outer;

    Audio199369ErrorToast(Audio199369 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
