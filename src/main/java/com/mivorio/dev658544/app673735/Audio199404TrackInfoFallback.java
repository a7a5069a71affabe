/*
 * Shows the Audio199404 track-info dialog for one item with only its title and description, the
 * other fields blank, after removing dialog 3.
 */
package com.mivorio.dev658544.app673735;

final class Audio199404TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio199404 audio;

	Audio199404TrackInfoFallback(Audio199404 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		// The dialog is prepared here before the fields are set, whereas the listener prepares it
		// after updating the views.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
