package com.mivorio.dev658544.app673735;

/**
 * The audio cache as its clients know it; AudioCacheService implements it.
 */
public interface CacheRequest {

    /**
     * Told of every status change of a cache entry.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
