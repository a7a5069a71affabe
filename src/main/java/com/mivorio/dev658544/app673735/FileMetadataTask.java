package com.mivorio.dev658544.app673735;

/**
 * Reads the tags of a track's file, a path or a URL, in the background and hands them to the
 * listener on the main thread (null if the file could not be read).
 */
class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return readTags(paths[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
