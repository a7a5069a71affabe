/*
 * Fills the Audio199375 screen's track info once one item's tags are read. Title and description
 * come from the AudioItem; artist, album and year come from the TrackInfo, or are blank for null;
 * Shoutcast stays blank. Dialog 3 goes first and dialog 2 is shown last.
 */
package com.mivorio.dev658544.app673735;

final class Audio199375TrackInfoCallback implements TrackInfoListener
{
	final Audio199375 audio;
	final AudioItem item;

	Audio199375TrackInfoCallback(Audio199375 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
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
