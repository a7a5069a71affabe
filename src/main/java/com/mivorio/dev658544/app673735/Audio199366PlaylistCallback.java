/*
 * Relays a MetadataFetchTask download result for one AudioItem to its owner, passing stream info
 * with that item to showTrackInfo.
 */
package com.mivorio.dev658544.app673735;

final class Audio199366PlaylistCallback implements MetadataFetchTask.DownloadCallback
{
    final Audio199366 owner;
    final AudioItem item;

    Audio199366PlaylistCallback(Audio199366 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream)
    {
        owner.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Keep the returned page for these error codes
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
