package com.mivorio.dev658544.app673735;

/**
 * One entry of an audio cache: what is known of one audio URL.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The entry has a downloaded file, which the cache keeps. */
    public boolean cached;
    /** Name of the file in the cache's directory; empty before a download is started. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The stored progress: the resume position of the track. */
    int progress;

    /**
     * The shared entry for a key that is not tracked. Not to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
