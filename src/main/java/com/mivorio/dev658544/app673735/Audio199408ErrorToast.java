/*
 * Run when track info cannot be fetched: removes dialog 3 on the Audio199408 screen and shows a
 * long toast saying so.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199408ErrorToast implements Runnable {
	final Audio199408 audio;
	Audio199408ErrorToast(Audio199408 audio) { this.audio = audio; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
