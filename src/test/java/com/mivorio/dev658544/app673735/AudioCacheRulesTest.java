package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the cache's jobs rest on: the map's states and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    private final List<String> changes = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();

    private AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        return map;
    }

    @Test
    public void theMapKeepsAnEntryPerKeyAndTellsEveryStatusChange() {
        AudioCacheMap map = map(1024);
        String key = "http://host/a/track.mp3";
        assertFalse(map.contains(key));
        assertSame(CacheItem.empty(), map.getItem(key));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(key));

        map.setStatus(key, CacheItem.CacheState.QUEUED);
        assertTrue(map.contains(key));
        assertEquals("", map.getFilePath(key));
        String fileName = map.createFileName(key);
        map.setFileName(key, fileName);
        map.setCached(key, true);
        map.setProgressStatus(key, 900, CacheItem.CacheState.PAUSED);

        assertEquals(Arrays.asList(key + " QUEUED", key + " PAUSED"), changes);
        CacheItem item = map.getItem(key);
        assertEquals(fileName, item.fileName);
        assertTrue(item.cached);
        assertEquals(900, item.progress);
        String path = map.getDirectory() + "/" + fileName;
        assertEquals(path, map.getFilePath(key));
        assertEquals(path, map.getFilePath(fileName));
        assertEquals(path + ".part", map.getPartialPath(key));
        assertTrue(fileName.endsWith("track.mp3"));
        assertNotEquals(fileName, map.createFileName("http://other/b/track.mp3"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedEntryWithItsFileAndMergesOthersOverItsOwn() throws IOException {
        AudioCacheMap map = map(2);
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".wav");
            map.setCached(key, true);
            new File(map.getFilePath(key)).createNewFile();
        }
        String pathB = map.getFilePath("b");
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("b " + pathB + " true"), deleted);
        assertFalse(new File(pathB).exists());
        assertTrue(map.contains("a"));

        AudioCacheMap other = map(2);
        other.setStatus("c", CacheItem.CacheState.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("c"));
        assertTrue(map.contains("a"));
    }
}
