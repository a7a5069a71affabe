/*
 * Passes a metadata fetch's outcome for one playlist item back to its Audio199404 screen, which
 * shows the stream info alongside that item.
 */
package com.mivorio.dev658544.app673735;

import com.mivorio.dev658544.app673735.MetadataFetchTask.DownloadCallback;

final class Audio199404PlaylistCallback implements DownloadCallback {
	final AudioItem item;
	final Audio199404 audio;

	Audio199404PlaylistCallback(Audio199404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url as lastBadUrl; any other error is dropped.
		if ((errorCode == -3) || (errorCode == -1))
			this.audio.lastBadUrl = url;
	}
}
