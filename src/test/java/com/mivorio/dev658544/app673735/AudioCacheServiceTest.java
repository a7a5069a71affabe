/*
 * Exercises AudioCacheService's download, autoplay, cancel, delete, merge-and-restore, error and
 * no-network paths, with Host standing in for the Android system and a StandInServer serving audio
 * on a local port. setUp resets the shared cache map, starts the server, records the cache's
 * broadcasts and binds the service the way a screen does. Each test issues binder calls or
 * intents, then host.settle() runs the looper, the workers and the AsyncTasks until all are idle.
 * Only then do the assertions read the recorded broadcasts, the cache items and the files on disk.
 * tearDown destroys the service before stopping the server.
 */
package com.mivorio.dev658544.app673735;

import static com.mivorio.dev658544.app673735.AudioCacheRulesTest.PREFIX;
import static com.mivorio.dev658544.app673735.AudioCacheRulesTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * The audio cache's jobs, through AudioCacheService's binder and intents as the screens use them,
 * against the stand-in file host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host and its own
     * service instances.
     */
    private final Host host = new Host();
    /**
     * Filled in arrival order by record; connect clears it so a test sees only the broadcasts its
     * own steps caused.
     */
    private List<Intent> broadcasts;
    private StandInServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the screens' base activity has set up NetworkState, no cache is loaded.
        NetworkState.init(host.app);
        // The cache map is static and outlives a test in the same JVM, so it is dropped here for
        // the service to start from nothing.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = StandInServer.start();
        // Registered before connect so nothing the service sends is missed; the binding's own
        // broadcasts are then cleared by connect.
        broadcasts = record(host.app, "FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR");
        cache = connect();
    }

    @After
    public void tearDown() {
        // Destroys the service so its state does not reach the next test; server is null when a
        // test has already stopped it.
        host.stop(AudioCacheService.class);
        if (server != null) {
            server.stop();
        }
    }

    /** What every screen's cacheConnection does: bind, choose the shared cache, merge its own. */
    private AudioCacheService connect() {
        // The binder must be registered before bindService, because Robolectric answers a bind
        // only for an intent it was given beforehand.
        host.bindable(AudioCacheService.class);
        // A one-element array, since the anonymous callback can only write through an effectively
        // final local.
        final AudioCacheService[] bound = new AudioCacheService[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                // The shared cache is selected first so the screen's own file is merged into it
                // rather than into whatever was selected before.
                bound[0].selectCache("audio_cache.dat");
                bound[0].loadAndMerge("Audio199365_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so bound[0] is set only once settle has
        // run it.
        host.settle();
        broadcasts.clear();
        return bound[0];
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.port() + "/files/" + file;
    }

    /** The extra of each broadcast of the action received, in order. */
    private List<String> received(String action, String extra) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Actions and extras carry PREFIX; only broadcasts of the requested action are kept,
            // in arrival order.
            if (intent.getAction().equals(PREFIX + action)) {
                extras.add(intent.getStringExtra(PREFIX + extra));
            }
        }
        return extras;
    }

    /**
     * Scans the whole list so that the latest of several broadcasts of one action wins; null if
     * none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                found = intent;
            }
        }
        return found;
    }

    private void assertNothingCached(String key) {
        assertFalse(cache.isCached(key));
        String path = cache.getFilePath(key);
        assertFalse(new File(path).exists());
        // A cancelled or failed download must leave neither the finished file nor its partial
        // .part file.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheAndBroadcastsProgressAndCompletion() {
        // seconds=300 asks for a 300-second WAV; at a 44-byte header plus 8000 bytes a second that
        // is 44 + 8000 * 300 = 2,400,044 bytes.
        String key = url("long.wav?seconds=300");
        assertTrue(cache.download(key));
        host.settle();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("AudioCache.broadcast.STATUS_CHANGE", "extra.STATUS"));
        assertEquals(Arrays.asList(key), received("AudioCache.broadcast.DOWNLOADING", "extra.FROM_URI"));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(44 + 8000 * 300, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // 2 MiB is 2,097,152 bytes, so the last progress report came in the final stretch of the
        // 2,400,044 bytes, not at the start.
        assertTrue(progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        assertEquals(Arrays.asList(key), received("AudioCache.broadcast.DOWNLOADED", "extra.FROM_URI"));
        File file = new File(cache.getFilePath(key));
        assertEquals(44 + 8000 * 300, file.length());
        assertTrue(cache.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(key).state);
        assertEquals(file.getName(), cache.getCacheItem(key).fileName);
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() {
        String key = url("song.wav");
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(host.app, PREFIX + "AudioService");
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(PREFIX + "extra.FROM_URI", key);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        // The service sends this PendingIntent once the download finishes; Host records the
        // resulting start in host.started.
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 7, play, 0));
        // Sent as a start intent rather than through the binder, as a screen's download-and-play
        // does.
        host.app.startService(download);
        host.settle();

        assertEquals(Arrays.asList(key), received("AudioCache.broadcast.DOWNLOADED", "extra.FROM_URI"));
        List<Integer> played = new ArrayList<>();
        // Collects every PLAY start so the assertion proves exactly one was sent, carrying index
        // 2.
        for (Intent sent : host.started) {
            if ((PREFIX + "audio.action.PLAY").equals(sent.getAction())) {
                played.add(sent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
            }
        }
        assertEquals(Arrays.asList(2), played);
        assertTrue(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws InterruptedException {
        // 4.8 MB at 2 MB/s: the first progress report, where the cancel takes effect, comes after a second.
        String key = url("slow.wav?seconds=600&kbps=16000");
        cache.download(key);
        // deliver without settle hands the intent over but does not wait for the worker, so the
        // download is still running afterwards.
        host.deliver();
        // Polls up to 500 times 10 ms, idling the main looper each round so that work posted to it
        // runs and the state can turn to DOWNLOADING.
        for (int wait = 0; cache.getCacheItem(key).state != CacheItem.CacheState.DOWNLOADING && wait < 500; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String queued = url("song.wav");
        // Queued behind the running download before the cancel, to show the cancel ends only its
        // own key.
        cache.download(queued);
        cache.cancelDownload(key);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(key).state);
        assertNothingCached(key);
        // The download queued behind the cancelled one still runs.
        assertEquals(Arrays.asList(queued), received("AudioCache.broadcast.DOWNLOADED", "extra.FROM_URI"));
    }

    @Test
    public void deletesACachedFile() {
        String key = url("song.wav");
        cache.download(key);
        host.settle();
        String path = cache.getFilePath(key);
        assertTrue(new File(path).exists());

        assertTrue(cache.deleteCachedFile(key));
        host.settle();

        assertEquals(Arrays.asList(key), received("AudioCache.broadcast.DELETED", "extra.FROM_URI"));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // Deleting the file returns the item to READY rather than dropping it from the map.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(key).state);
        assertNothingCached(key);
    }

    @Test
    public void mergesAScreensCacheIntoTheSelectedOneSavesItAndLoadsItBackAfterARestart() {
        String first = url("first.wav");
        String second = url("second.wav");
        // The screen's own cache, saved when the shared one is chosen again.
        cache.selectCache("Audio199366_cache.dat");
        // These writes go to the screen's map, because it is the one selected.
        cache.setStatus(first, CacheItem.CacheState.STOPPED);
        cache.setProgress2(first, 1500);
        cache.selectCache("audio_cache.dat");
        host.settle();
        cache.setStatus(second, CacheItem.CacheState.PAUSED);
        cache.setProtected(second, true);

        // The item written to the screen's map must now be visible in the shared one.
        cache.loadAndMerge("Audio199366_cache.dat");
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(first).state);
        // After the merge the screen's file is gone from app storage.
        assertFalse(host.app.getFileStreamPath("Audio199366_cache.dat").exists());
        // SAVE_CACHE writes the selected map; its SAVED broadcast names the file written.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        List<String> saved = received("AudioCache.broadcast.SAVED", "extra.FILENAME");
        // Earlier saves, such as the screen map's, also broadcast SAVED, so only the last one is
        // checked.
        assertEquals("audio_cache.dat", saved.get(saved.size() - 1));

        // The service and its process go; a new one loads the saved cache when a screen connects.
        host.stop(AudioCacheService.class);
        // With the static map dropped, the next connect can only get these values by loading the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = connect();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(first).state);
        assertEquals(1500, cache.getCacheItem(first).progress);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getCacheItem(second).state);
        assertTrue(cache.isCached(second));
    }

    @Test
    public void aFailedDownloadIsBroadcastAsAnErrorAndLeavesNoFileCached() {
        // Outside /files/, so the server answers 404.
        String missing = "http://127.0.0.1:" + server.port() + "/missing.mp3";
        cache.download(missing);
        host.settle();
        String gone = url("song.wav");
        // With the server gone the second download cannot connect; server is set to null so
        // tearDown skips it.
        server.stop();
        server = null;
        cache.download(gone);
        host.settle();

        for (String key : new String[] {missing, gone}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(key).state);
            assertNothingCached(key);
        }
        List<String> errors = received("AudioCache.broadcast.ERROR", "extra.FILE");
        assertEquals(2, errors.size());
        // The first error is the 404 one; the failure message is passed as the assertion's
        // message.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
    }

    @Test
    public void downloadsNothingWithoutANetwork() {
        // No active network makes the cache refuse before anything is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String key = url("song.wav");

        assertFalse(cache.download(key));
        host.settle();
        assertFalse(cache.isTracked(key));
        // No download notification is left behind.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
