/*
 * Takes the tags read for one Audio199369 track and fills the screen's track info fields. Title
 * and description come from the AudioItem; artist, album and year come from the TrackInfo, or are
 * blank when it is null; the Shoutcast field is always blank. Dialog 3 is removed first, and
 * dialog 2 is shown last, after showingTrackInfo is set and prepareTrackInfoDialog runs.
 */
package com.mivorio.dev658544.app673735;

final class Audio199369TrackInfoCallback implements TrackInfoListener
{
    final Audio199369 outer;
    final AudioItem track;

    Audio199369TrackInfoCallback(Audio199369 audio, AudioItem item)
    {
        outer = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = track.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        
    }
}
