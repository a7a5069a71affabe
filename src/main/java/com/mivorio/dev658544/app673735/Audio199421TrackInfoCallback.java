/*
 * Puts a track-info lookup result for one item into the Audio199421 screen's fields, refreshes the
 * views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev658544.app673735;

final class Audio199421TrackInfoCallback implements TrackInfoListener {
    final Audio199421 audio;
    final AudioItem item;

    Audio199421TrackInfoCallback(Audio199421 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Each field is written through a local copy of the screen reference; the effect is the
        // same as assigning audio's field directly.
        if(trackinfo != null)
        {
            Audio199421 target = audio;
            String value = trackinfo.artist;
            target.trackInfoArtist = value;
            target = audio;
            value = trackinfo.album;
            target.trackInfoAlbum = value;
            target = audio;
            value = trackinfo.year;
            target.trackInfoYear = value;
        } else
        {
            // No result leaves artist, album and year as empty strings rather than null.
            Audio199421 target = audio;
            String value = "";
            target.trackInfoArtist = value;
            target = audio;
            value = "";
            target.trackInfoAlbum = value;
            target = audio;
            value = "";
            target.trackInfoYear = value;
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The views are updated before the dialog is prepared and shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
