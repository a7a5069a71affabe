/*
 * Removes managed dialog 3 of the Audio199388 screen and shows the unable_to_get_track_info string
 * as a long toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199388ErrorToast
    implements Runnable
{

    final Audio199388 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio199388ErrorToast(Audio199388 activity)
    {
        this$0 = activity;
    }
}
