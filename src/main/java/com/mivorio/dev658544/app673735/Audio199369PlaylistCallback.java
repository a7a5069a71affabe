/*
 * Takes the result of a metadata fetch for one audio item and passes any stream info, paired with
 * that item, back to the owning object.
 */
package com.mivorio.dev658544.app673735;

final class Audio199369PlaylistCallback implements MetadataFetchTask.DownloadCallback {
    final Audio199369 outer;
    final AudioItem track;

    Audio199369PlaylistCallback(Audio199369 audio, AudioItem item) {
        outer = audio;
        track = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // The item is stored at construction, so each fetch result stays tied to its own item.
        outer.showTrackInfo(track, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the text; all other codes are dropped.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
