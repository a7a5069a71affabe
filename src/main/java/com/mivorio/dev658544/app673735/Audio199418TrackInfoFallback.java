/*
 * Runnable that shows an item's track info without tags on the Audio199418 screen: it closes
 * dialog 3, sets title and description from the item, blanks the rest and opens dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199418TrackInfoFallback implements Runnable {

	final Audio199418 audio;
	final AudioItem item;
	
	Audio199418TrackInfoFallback(Audio199418 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
