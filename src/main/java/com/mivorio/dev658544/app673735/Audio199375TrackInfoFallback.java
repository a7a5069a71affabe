/*
 * Runnable for an Audio199375 item with no readable tags. It removes dialog 3, clears and prepares
 * the track info, keeps only the item's title and description with the rest blank, and shows
 * dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199375TrackInfoFallback implements Runnable
{
	final Audio199375 audio;
	final AudioItem item;

	Audio199375TrackInfoFallback(Audio199375 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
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
