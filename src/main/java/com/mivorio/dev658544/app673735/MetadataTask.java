package com.mivorio.dev658544.app673735;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info fetch running for a screen's dialog; the screen keeps it to cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The tags of a track: an asset opened as an AssetFileDescriptor, or a file's path or URL.
     * Null if it could not be read.
     */
    static TrackInfo readTags(Object track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (track instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) track;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (((String) track).contains("://")) {
                retriever.setDataSource((String) track, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) track);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
