/*
 * Fills the Audio199388 screen's track info fields once the tags of val$item are read. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null; Shoutcast is always blank. Dialog 3 is removed first, then showingTrackInfo is
 * set, prepareTrackInfoDialog runs and dialog 2 is shown.
 */
package com.mivorio.dev658544.app673735;

final class Audio199388TrackInfoCallback
    implements TrackInfoListener
{

    final Audio199388 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio199388TrackInfoCallback(Audio199388 activity, AudioItem iteminstance)
    {
        this$0 = activity;
        val$item = iteminstance;
    }
}
