/*
 * MetadataFetchTask callback for the Audio199388 item held in val$item. Stream info goes to the
 * screen's showStreamInfo with that item. A second argument of -3 or -1 stores the first argument
 * in lastBadHtml, and any other value changes nothing.
 */
package com.mivorio.dev658544.app673735;

final class Audio199388PlaylistCallback
    implements MetadataFetchTask.DownloadCallback
{

    final Audio199388 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String htmlContent, int streamType)
    {
        if (streamType == -3 || streamType == -1)
        {
            this$0.lastBadHtml = htmlContent;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this$0.showStreamInfo(val$item, info);
    }

    Audio199388PlaylistCallback(Audio199388 activity, AudioItem iteminstance)
    {
        this$0 = activity;
        val$item = iteminstance;
    }
}
