package com.mivorio.dev658544.app673735;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (SET_DOWNLOADED): the named
 * cache, in memory or else from its file, gets KEY marked cached and DOWNLOADED with the file of
 * PATH, and is saved as AudioCacheSaver saves. Reports SAVED, CANCELLED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev658544.app673735.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.PATH");
        String result = "ERROR";
        task = new SimpleCancelHandle();
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cacheMap.load(this, filename, task);
            }
        } catch (FileNotFoundException e) {
            // a cache not saved yet starts empty
        } catch (IOException e) {
            e.printStackTrace();
            cacheMap = null;
        }
        if (cacheMap != null) {
            cacheMap.setCached(key, true);
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            result = save(cacheMap, filename);
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.putExtras(intent.getExtras());
        send(broadcastIntent);
    }
}
