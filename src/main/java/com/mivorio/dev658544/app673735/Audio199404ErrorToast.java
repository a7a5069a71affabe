/*
 * Reports a failed track-info lookup: run() dismisses dialog 3 on the given audio object, then
 * shows a long error toast.
 */
package com.mivorio.dev658544.app673735;

import android.widget.Toast;

final class Audio199404ErrorToast implements Runnable {
	final Audio199404 audio;

	Audio199404ErrorToast(Audio199404 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A Toast duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
