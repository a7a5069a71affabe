/*
 * Removes dialog 3 from the Audio199418 screen, then shows a long toast saying track info could
 * not be got.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199418ErrorToast implements Runnable {

	final Audio199418 audio;
	
	Audio199418ErrorToast(Audio199418 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
