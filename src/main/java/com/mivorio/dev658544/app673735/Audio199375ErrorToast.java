/*
 * Removes managed dialog 3 of the Audio199375 screen and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199375ErrorToast implements Runnable
{
	final Audio199375 audio;

	Audio199375ErrorToast(Audio199375 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
