/*
 * Puts the tags a TrackInfoListener reports for one item onto the Audio199418 screen: it closes
 * dialog 3, sets the track info fields with title and description from the item, and opens dialog
 * 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199418TrackInfoCallback implements TrackInfoListener {

	final Audio199418 audio;
	final AudioItem item;
	
	Audio199418TrackInfoCallback(Audio199418 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
