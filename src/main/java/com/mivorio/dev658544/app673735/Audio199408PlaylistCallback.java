/*
 * Hands a metadata fetch's stream info for one item to the Audio199408 screen; on error codes -3
 * or -1 the message is kept as lastBadHtml.
 */
package com.mivorio.dev658544.app673735;

final class Audio199408PlaylistCallback implements MetadataFetchTask.DownloadCallback {
	final Audio199408 audio;
	final AudioItem item;
	Audio199408PlaylistCallback(Audio199408 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onError(String message, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1)) {
			audio.lastBadHtml = message;
		}
	}
}
