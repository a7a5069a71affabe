/*
 * Loads a track-info result for one item into the Audio199408 screen's fields and replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199408TrackInfoCallback implements TrackInfoListener {
	final Audio199408 audio;
	final AudioItem item;
	Audio199408TrackInfoCallback(Audio199408 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no result, artist, album and year are blank, so the dialog still shows the title
		// and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast text is cleared for every lookup result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before the scroll is reset and dialog 2 is shown.
		audio.trackScrollReset();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
