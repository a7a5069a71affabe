package com.mivorio.dev658544.app673735;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track, opened by the screen, in the background and hands them to
 * the listener on the main thread (null if the asset could not be read).
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        return readTags(fds[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
