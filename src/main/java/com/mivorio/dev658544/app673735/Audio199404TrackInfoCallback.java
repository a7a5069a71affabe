/*
 * Fills the Audio199404 screen's track-info fields from a lookup result for one item, then swaps
 * dialog 3 for dialog 2 to show them.
 */
package com.mivorio.dev658544.app673735;

final class Audio199404TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio199404 audio;

	Audio199404TrackInfoCallback(Audio199404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
