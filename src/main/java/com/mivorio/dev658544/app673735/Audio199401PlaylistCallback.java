/*
 * Relays one item's metadata fetch to the activity: stream info goes to showTrackInfo with that
 * item, and errors only record the URL.
 */
package com.mivorio.dev658544.app673735;

final class Audio199401PlaylistCallback
implements MetadataFetchTask.DownloadCallback {
    final Audio199401 activity;
    final AudioItem item;

    Audio199401PlaylistCallback(Audio199401 audio199401, AudioItem audioItem) {
        this.activity = audio199401;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Overwrites any earlier value, so only the latest failing URL is kept.
            this.activity.lastBadUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo audioInfo) {
        this.activity.showTrackInfo(this.item, audioInfo);
    }
}
