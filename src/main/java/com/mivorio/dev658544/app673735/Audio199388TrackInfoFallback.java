/*
 * Runnable for an Audio199388 item whose tags cannot be read. It removes dialog 3, clears and
 * prepares the track info, keeps only the title and description of val$item with every other field
 * blank, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199388TrackInfoFallback
    implements Runnable
{

    final Audio199388 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio199388TrackInfoFallback(Audio199388 activity, AudioItem iteminstance)
    {
        this$0 = activity;
        val$item = iteminstance;
    }
}
