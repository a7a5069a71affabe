/*
 * Routes a metadata fetch's stream info for one item to the Audio199418 screen's showTrackInfo;
 * error codes -3 or -1 save the message as lastBadHtml.
 */
package com.mivorio.dev658544.app673735;

final class Audio199418PlaylistCallback implements MetadataFetchTask.DownloadCallback {
	
	final Audio199418 audio;
	final AudioItem item;
	
	Audio199418PlaylistCallback(Audio199418 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(final StreamInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(final String m, final int locationId) {
		if (locationId == -3 ||
				locationId == -1)
			audio.lastBadHtml = m;
	}
}
