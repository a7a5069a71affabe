/*
 * Tests Playlist and its nested PlaylistExpander and PlaylistLoader directly. It covers building
 * from arrays, the JSON save and load round trip, the max-age check as Audio199365_PlaylistManager
 * applies it, M3U and PLS parsing, cancellation, and next and previous navigation. tracks() builds
 * one fixed four-track playlist: two assets, a remote file and a live stream. save() writes into
 * the app's files directory, and load() and the manager read from there.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules that the playlist managers and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Host host = new Host();

    private static Playlist tracks(Playlist.PlayOrder order, Playlist.RepeatMode repeat) {
        // This constructor takes an id and name directly and needs no Context, unlike the screen
        // builder below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio199365/playlist_0", "Tones");
        expander.playOrder = order;
        expander.repeatMode = repeat;
        return expander.expand(new String[] {"a.wav", "b.wav", "http://127.0.0.1:8765/files/c.wav", "http://127.0.0.1:8765/stream"},
                new String[] {"A", "B", "C", "Radio"}, new String[] {"a", "b", "c", "live"},
                new String[] {"ASSET", "ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    @Test
    public void aPlaylistWhoseArraysNeedNoExpansionIsBuiltDirectly() {
        Playlist built = tracks(Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(4, built.size());
        assertEquals("http://127.0.0.1:8765/files/c.wav", built.getUri(2));
        assertTrue(built.getItem(3).type.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, built.repeatMode);

        // a screen's own builder keeps what was set on it before the tracks are added
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(host.app);
        screen.id = "Audio199366/playlist_1";
        screen.playOrder = Playlist.PlayOrder.SHUFFLE;
        // The id and play order set beforehand survive addTracks and build, and are not replaced
        // by values from the arrays.
        Playlist fromArrays = screen.addTracks(host.app, R.array.Audio199366_track_files, R.array.Audio199366_track_titles,
                R.array.Audio199366_track_descriptions, R.array.Audio199366_track_types).build();
        assertEquals("Audio199366/playlist_1", fromArrays.id);
        assertEquals(Playlist.PlayOrder.SHUFFLE, fromArrays.playOrder);
        assertEquals("tone_low.wav", fromArrays.getUri(0));
        assertTrue(fromArrays.getItem(0).isAsset());
        assertEquals("Low tone", fromArrays.getItem(0).title);
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio199366_track_types, R.array.Audio199366_track_files));
    }

    @Test
    public void theJsonRoundTripKeepsTheListItsModesAndTheTimeOfSaving() throws Exception {
        Playlist saved = tracks(Playlist.PlayOrder.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        saved.author = "Mivorio";
        saved.getItem(2).artist = "Stand-in";
        // Taken before saving, so the stored timestamp must fall between this value and the time
        // just after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio199365_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio199365_playlist.json");
        Playlist loaded = loader.toPlaylist(host.app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(saved.id, loaded.id);
        assertEquals("Tones", loaded.name);
        assertEquals("Mivorio", loaded.author);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // isSameTrack compares identity, and title and description are checked separately
            // because they may not be part of it.
            assertTrue(saved.getItem(i).isSameTrack(loaded.getItem(i)));
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertEquals("Stand-in", loaded.getItem(2).artist);
        // An artist never set stays null through the round trip, rather than becoming an empty
        // string.
        assertNull(loaded.getItem(1).artist);

        try {
            new Playlist.PlaylistLoader().load(host.app, "Audio199366_playlist.json");
            throw new AssertionError("no file, yet loaded");
        } catch (FileNotFoundException expected) {
            // the managers tell NOT_FOUND by this exception
        }
    }

    @Test
    public void theAgeCheckTakesAnyAgeAtMaxAgeZeroAndCallsAFutureTimeStale() throws Exception {
        new Playlist.PlaylistLoader(tracks(Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(host.app, "Audio199365_playlist.json");
        File file = new File(host.app.getFilesDir(), "Audio199365_playlist.json");
        // The saved JSON is edited in place to change only its timestamp. The pattern expects
        // "timestamp": with no space before the digits.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long twoDaysAgo = System.currentTimeMillis() - 2 * PlaylistManagerTest.DAY_MILLIS;
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));

        // createLoadIntent adds no MAX_AGE_MILLISECS extra here. A file two days old still loads
        // as FRESH.
        host.app.startService(Audio199365_PlaylistManager.createLoadIntent(host.app, "Audio199365_playlist.json"));
        host.settle();
        assertEquals(PlaylistStatus.FRESH, Audio199365_PlaylistManager.getStatus(host.app));

        long tomorrow = System.currentTimeMillis() + PlaylistManagerTest.DAY_MILLIS;
        // A timestamp one day in the future is within the 2-day max age by difference, yet the
        // manager must still report STALE.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + tomorrow).getBytes(StandardCharsets.UTF_8));
        host.app.startService(Audio199365_PlaylistManager.createLoadIntent(host.app, "Audio199365_playlist.json")
                .putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", 2 * PlaylistManagerTest.DAY_MILLIS));
        host.settle();
        assertEquals(PlaylistStatus.STALE, Audio199365_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void theM3uAndPlsReadersGiveTheStreamsTheyName() throws Exception {
        List<AudioItem> m3u = Playlist.PlaylistExpander.readStreams(new BufferedReader(new StringReader(
                "#EXTM3U\n\n#EXTINF:-1,Morning\nhttp://h/one\n# a comment\nhttp://h/two\n")), "Radio", "live");
        assertEquals(2, m3u.size());
        assertEquals("http://h/one", m3u.get(0).uri);
        assertEquals("Morning", m3u.get(0).title);
        assertEquals("Radio", m3u.get(1).title);
        assertEquals("live", m3u.get(1).description);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, m3u.get(1).type);

        // Entries come from the FileN keys; TitleN names the matching entry, and the query string
        // in a URL is kept. File2 has no Title2, so it falls back to "Radio", while Length2 and
        // Version add no entries.
        List<AudioItem> pls = Playlist.PlaylistExpander.readStreams(new BufferedReader(new StringReader(
                "[playlist]\nNumberOfEntries=2\nFile1=http://h/one\nTitle1=Morning\nFile2=http://h/two?x=1\nLength2=-1\nVersion=2\n")),
                "Radio", "live");
        assertEquals(2, pls.size());
        assertEquals("Morning", pls.get(0).title);
        assertEquals("http://h/two?x=1", pls.get(1).uri);
        assertEquals("Radio", pls.get(1).title);
    }

    @Test
    public void cancellingCutsOffARunningExpandAndStopsOneNotYetRun() throws Exception {
        final Playlist.PlaylistExpander running = new Playlist.PlaylistExpander("Audio199365/playlist_0", "Radio");
        Thread worker;
        // Port 0 picks any free port. The socket accepts a connection but never answers, so the
        // worker's expand blocks.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final String url = "http://127.0.0.1:" + silent.getLocalPort() + "/playlist.m3u";
            worker = new Thread(() -> running.expand(new String[] {url}, new String[] {"Radio"}, new String[] {""}, new String[] {"REMOTE_PLAYLIST"}));
            worker.start();
            silent.setSoTimeout(10000);
            // Returns once the worker has connected, so cancel() below hits an expand that is
            // already blocked.
            silent.accept();
            assertTrue(running.isRunning());
            running.cancel();
            // cancel() runs on the test thread and has to unblock the worker within the 5 s join.
            worker.join(5000);
        }
        assertFalse("still waiting for the remote playlist", worker.isAlive());
        assertTrue(running.isCancelled());
        // After a cancel, build() returns null rather than a partial playlist.
        assertNull(running.build());

        Playlist.PlaylistExpander early = new Playlist.PlaylistExpander("Audio199365/playlist_0", "Radio");
        early.cancel();
        // Cancelling before expand also makes build() return null, even for a list that needs no
        // network.
        assertNull(early.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build());

        new Playlist.PlaylistLoader(tracks(Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(host.app, "Audio199365_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the state to CANCELLED before load makes it return early, and toPlaylist then
        // gives null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(host.app, "Audio199365_playlist.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(host.app));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheShuffledOrder() {
        Playlist p = tracks(Playlist.PlayOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With OFF, a fresh playlist moves to index 0 on next, and at the last index (3) next
        // stays put.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At index 0 with OFF, previous stays at 0 rather than wrapping.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 3, and next from 3 goes back to 0.
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.shuffle();
        // Resetting to -1 makes the next call land on the first track of the shuffled order.
        p.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        p.next(Playlist.AdvanceReason.MANUAL);
        int first = p.getCurrentIndex();
        // Four next calls visit each of the four tracks once. Under ALL_TRACKS they wrap back to
        // the first shuffled track.
        for (int i = 0; i < p.size(); i++) {
            played.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(p.size(), played.size());
        assertEquals(first, p.getCurrentIndex());
        // previous and next move through the shuffled order, not the list order, so the pair
        // returns to the same track.
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(first, p.getCurrentIndex());
    }
}
