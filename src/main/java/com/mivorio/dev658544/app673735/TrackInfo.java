package com.mivorio.dev658544.app673735;

/**
 * The tags of a file or asset track; a tag the file lacks is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
