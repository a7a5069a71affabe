/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199365ErrorToast implements Runnable
{
    final Audio199365 owner;

    Audio199365ErrorToast(Audio199365 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
