/*
 * Drives AudioCacheMap directly, and drives the saver, loader and downloader services through
 * Host. Local broadcasts and map callbacks go into lists that are compared in order. map()
 * installs a deletion listener and a status listener on every map, so a test can see which entries
 * were dropped and which state changes were announced. Service tests start intents and settle or
 * deliver through Host before asserting. The downloader tests run against a local HTTP server that
 * is started and stopped inside each test.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * The rules the cache's jobs rest on: the map's states and keys, the saver/loader round trip, and
 * the downloader's error and cancel paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * Every action and extra name the services use begins with this prefix; record and the intent
     * builders prepend it.
     */
    static final String PREFIX = "com.mivorio.dev658544.app673735.";
    private final Host host = new Host();
    /**
     * changes gets one "key STATE" per status callback and deleted gets one "key path flag" per
     * dropped entry, both from the listeners that map() installs.
     */
    private final List<String> changes = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();

    /** Records the app's local broadcasts of the actions (named without the package prefix). */
    static List<Intent> record(Context context, String... actions) {
        // LocalBroadcastManager delivers on the main thread, so tests read this list only after
        // settling or idling the main looper.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches only if every one of its categories is in the filter, so broadcasts
        // that carry CATEGORY_DEFAULT, as SetRingtoneService's do, would be missed without this
        // line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        return map;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps what follows the last dot, so an action ending in
            // "FileDownloader.broadcast.ERROR" becomes "ERROR".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void theMapKeepsAnEntryPerKeyAndTellsEveryStatusChange() {
        AudioCacheMap map = map(1024);
        String key = "http://host/a/track.mp3";
        assertFalse(map.contains(key));
        // A missing key gives the shared empty item, the very same instance, and the state NONE.
        assertSame(CacheItem.empty(), map.getItem(key));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(key));

        map.setStatus(key, CacheItem.CacheState.QUEUED);
        assertTrue(map.contains(key));
        // A queued entry with no file name yet has an empty path.
        assertEquals("", map.getFilePath(key));
        String fileName = map.createFileName(key);
        map.setFileName(key, fileName);
        map.setCached(key, true);
        // Only setStatus and setProgressStatus are expected to announce; setFileName and setCached
        // add nothing to changes, so the list holds exactly two entries.
        map.setProgressStatus(key, 900, CacheItem.CacheState.PAUSED);

        assertEquals(Arrays.asList(key + " QUEUED", key + " PAUSED"), changes);
        CacheItem item = map.getItem(key);
        assertEquals(fileName, item.fileName);
        assertTrue(item.cached);
        assertEquals(900, item.progress);
        String path = map.getDirectory() + "/" + fileName;
        assertEquals(path, map.getFilePath(key));
        // getFilePath takes either the key or the file name and returns the same path under the
        // map's directory.
        assertEquals(path, map.getFilePath(fileName));
        assertEquals(path + ".part", map.getPartialPath(key));
        assertTrue(fileName.endsWith("track.mp3"));
        // The file name keeps the URI's last segment but differs for another host with the same
        // segment, so tracks with the same name do not collide.
        assertNotEquals(fileName, map.createFileName("http://other/b/track.mp3"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedEntryWithItsFileAndMergesOthersOverItsOwn() throws IOException {
        // Capacity 2 with a and b both cached, each with a real file, so eviction has a file to
        // delete.
        AudioCacheMap map = map(2);
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".wav");
            map.setCached(key, true);
            new File(map.getFilePath(key)).createNewFile();
        }
        String pathB = map.getFilePath("b");
        // Reading a makes b the least recently used, so adding c must evict b and delete its file
        // while a stays.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("b " + pathB + " true"), deleted);
        assertFalse(new File(pathB).exists());
        assertTrue(map.contains("a"));

        AudioCacheMap other = map(2);
        other.setStatus("c", CacheItem.CacheState.DOWNLOADED);
        // Merging takes c's state from the other map and keeps a, which the other map lacks.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("c"));
        assertTrue(map.contains("a"));
    }

    @Test
    public void theSaverWritesWhatTheLoaderReadsBack() {
        List<Intent> results = record(host.app, "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        AudioCacheMap map = map(1024);
        map.setFileName("k", "k.wav");
        map.setCached("k", true);
        map.setProgressStatus("k", 1234, CacheItem.CacheState.STOPPED);
        AudioCacheService.putCacheMap("round.dat", map);
        // round.dat has a map to save; never.dat is registered as null, so its save must report
        // ERROR and write no file.
        AudioCacheService.putCacheMap("never.dat", null);
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        for (String name : new String[] {"round.dat", "never.dat"}) {
            Intent save = new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", name);
            ContextCompat.startForegroundService(host.app, save);
        }
        host.settle();
        // The saver runs as a foreground service, and its last notification must carry the cache
        // notification id.
        assertEquals(R.id.audio_cache_notification, shadowOf(saver).getLastForegroundNotificationId());

        // Clearing round.dat before loading means the lookup below can only succeed if the map was
        // read back from the file.
        AudioCacheService.putCacheMap("round.dat", null);
        for (String name : new String[] {"round.dat", "never.dat"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", name));
        }
        host.settle();

        // Broadcasts arrive in start order: the two saves, then the two loads; never.dat was never
        // written, so its load reports FILE_NOT_FOUND.
        assertEquals(Arrays.asList("SAVED", "ERROR", "LOADED", "FILE_NOT_FOUND"), actions(results));
        CacheItem loaded = AudioCacheService.getCacheMap("round.dat").getItem("k");
        assertEquals("k.wav", loaded.fileName);
        assertTrue(loaded.cached);
        assertEquals(1234, loaded.progress);
        assertEquals(CacheItem.CacheState.STOPPED, loaded.state);
    }

    private Intent download(String fromUri, File toFile) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toFile.getPath());
        intent.putExtra(PREFIX + "extra.TIMESTAMP", 2000L);
        // The request is stamped with time 2000, which the cancel tests compare against; text/html
        // is listed as refused so the status page fails.
        return intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private Intent cancel(String fromUri, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri).putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void theDownloaderRefusesUnacceptableTypesAndMissingTargets() throws IOException {
        StandInServer server = StandInServer.start();
        try {
            List<Intent> results = record(host.app, "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
            File page = new File(host.app.getCacheDir(), "7.html");
            // The status page comes back as text/html, so the download must fail with an error
            // naming that type and leave neither the file nor a .part behind.
            host.app.startService(download("http://127.0.0.1:" + server.port() + "/7.html", page));
            Intent noTarget = download("http://127.0.0.1:" + server.port() + "/files/a.wav", page);
            // Without TO_PATH the downloader must reject the intent with the invalid-parameters
            // message.
            noTarget.removeExtra(PREFIX + "extra.TO_PATH");
            host.app.startService(noTarget);
            host.settle();

            assertEquals(Arrays.asList("ERROR", "ERROR"), actions(results));
            assertTrue(results.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
            assertEquals(host.app.getString(R.string.error_invalid_parameters), results.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertFalse(page.exists());
            assertFalse(new File(page.getPath() + ".part").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theDownloaderCancelsOnlyTheRunningDownloadOfTheSameOrALaterRequest() throws IOException {
        StandInServer server = StandInServer.start();
        try {
            List<Intent> results = record(host.app, "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED");
            // The query asks the server for a long, slow response, so the download is still
            // running when the cancels arrive.
            String uri = "http://127.0.0.1:" + server.port() + "/files/slow.wav?seconds=600&kbps=16000";
            File file = new File(host.app.getCacheDir(), "slow.wav");
            host.app.startService(download(uri, file));
            host.deliver();
            // Polls every 10 ms, up to 500 times (about 5 s), until the .part file exists, so each
            // cancel reaches a download that is already writing.
            for (int wait = 0; !new File(file.getPath() + ".part").exists() && wait < 500; wait++) {
                Thread.sleep(10);
            }
            // A cancel for a different URI must be ignored, even with a later timestamp.
            host.app.startService(cancel(uri + "&other", 3000));
            // A cancel stamped 1000, earlier than the request's 2000, must be ignored as well.
            host.app.startService(cancel(uri, 1000));
            host.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            // No broadcast after idling shows that neither cancel stopped the download.
            assertTrue(results.isEmpty());
            // Same URI and 3000 ≥ 2000, so this cancel must stop the running download.
            host.app.startService(cancel(uri, 3000));
            host.settle();

            assertEquals("CANCELLED", actions(results).get(0));
            assertFalse(actions(results).contains("DOWNLOADED"));
            // Cancelling removes both the target file and its .part file.
            assertFalse(file.exists());
            assertFalse(new File(file.getPath() + ".part").exists());
        } catch (InterruptedException e) {
            // The interruption from Thread.sleep is rethrown as IOException to fit the method's
            // throws clause.
            throw new IOException(e);
        } finally {
            server.stop();
        }
    }
}
