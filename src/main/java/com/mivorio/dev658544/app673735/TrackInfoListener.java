package com.mivorio.dev658544.app673735;

/**
 * Hears the tags that FileMetadataTask or AssetMetadataTask read, on the main thread; null if the
 * track could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
