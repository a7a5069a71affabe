/*
 * Fills the Audio199371 screen's track info fields from one item and its read tags, then shows
 * dialog 2. Title and description come from the AudioItem; artist, album and year come from the
 * TrackInfo, or are blank when it is null. Shoutcast is always blank, and dialog 3 is removed
 * before anything else.
 */
package com.mivorio.dev658544.app673735;

final class Audio199371TrackInfoCallback implements TrackInfoListener
{
    final Audio199371 audio;
    final AudioItem item;
    
    Audio199371TrackInfoCallback(Audio199371 audio, AudioItem item)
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
