/*
 * Forwards stream info fetched for one item to the Audio199421 screen's showTrackInfo.
 */
package com.mivorio.dev658544.app673735;

final class Audio199421PlaylistCallback implements MetadataFetchTask.DownloadCallback {
    final Audio199421 audio;
    final AudioItem item;

    Audio199421PlaylistCallback(Audio199421 outer, AudioItem audioItem)
    {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message as lastBadHtml; any other error is ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
