/*
 * Runnable that shows the Audio199371 track info dialog without tags. It removes dialog 3, clears
 * and prepares the track info, takes the title and description from the item, blanks every other
 * field and shows dialog 2.
 */
package com.mivorio.dev658544.app673735;

final class Audio199371TrackInfoFallback implements Runnable
{
    final Audio199371 audio;
    final AudioItem item;
    
    Audio199371TrackInfoFallback(Audio199371 audio, AudioItem item)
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
