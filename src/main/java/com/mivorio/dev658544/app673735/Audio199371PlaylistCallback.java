/*
 * MetadataFetchTask callback for one Audio199371 item. Stream info is passed to the screen's
 * showTrackInfo together with that item. An error code of -3 or -1 stores the string argument in
 * lastBadHtml, and any other code changes nothing.
 */
package com.mivorio.dev658544.app673735;

final class Audio199371PlaylistCallback implements MetadataFetchTask.DownloadCallback
{
    final Audio199371 audio;
    final AudioItem item;
    
    Audio199371PlaylistCallback(Audio199371 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

@Override
public final void onStreamInfo(StreamInfo streamInfo)
{
    audio.showTrackInfo(item, streamInfo);
}

@Override
public final void onError(String url, int errCode)
{
    if ((errCode == -3) || (errCode == -1))
    {
        audio.lastBadHtml = url;
    }
}
}
