/*
 * Fallback for the Audio199408 screen: removes dialog 3 and shows dialog 2 with the item's title
 * and description and blank artist, album, year and shoutcast fields.
 */
package com.mivorio.dev658544.app673735;

final class Audio199408TrackInfoFallback implements Runnable {
	final Audio199408 audio;
	final AudioItem item;
	Audio199408TrackInfoFallback(Audio199408 audio, AudioItem item) { this.audio = audio; this.item = item; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Prepared before the fields are set.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackScrollReset();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
