/*
 * Drives AudioService through the path a screen uses: bound with START, handed the playlist, sent
 * PLAY and the other actions. The tests cover asset and stream tracks, cached remote files, pause,
 * seek, stop, next, previous, repeat, shuffle, now-playing text, positions, and a pending PLAY
 * that loads its playlist first. setUp builds the Audio199365 playlist from resources and binds
 * the service. Each send clears the recorded broadcasts and settles the host, so heard() lists
 * only what that step caused. playFor advances the main looper's clock so the shadow players
 * report positions and reach their ends. host.players counts the players made, which tells a
 * restarted track from a resumed one.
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
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService's jobs, driven as a screen drives it: bound with START, handed the screen's
 * playlist, sent PLAY with TRACK_INDEX and the other actions, heard through its local broadcasts.
 * The host's ShadowMediaPlayer plays the device's part: each track ends after Host.TRACK_MILLIS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit builds a new instance per test, so each test has a fresh Host and fresh services.
     */
    private final Host host = new Host();
    /**
     * A field initializer runs before setUp, so the recorder is in place even for broadcasts sent
     * while binding.
     */
    private final List<Intent> broadcasts = record(host.app, "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED",
            "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.POSITION_CHANGED", "broadcast.ERROR");
    private AudioService service;
    /** Audio199365's tracks: two assets, a remote file, a live stream, a remote playlist. */
    private Playlist playlist;

    @Before
    public void setUp() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // loadedPlaylist is static; clearing it keeps an earlier test's playlist from being
        // reused.
        AudioService.loadedPlaylist = null;
        // Four parallel resource arrays give each track its file, title, description and type.
        playlist = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio199365_track_files,
                R.array.Audio199365_track_titles, R.array.Audio199365_track_descriptions, R.array.Audio199365_track_types).build();
        // This id is what the last test passes as PLAYLIST_ID to make the service reload this
        // list.
        playlist.id = "Audio199365/playlist_0";
        // What a screen's onStart and playerConnection do.
        host.bindable(AudioService.class, PREFIX + "audio.action.START");
        Intent start = new Intent(PREFIX + "audio.action.START", null, host.app, AudioService.class);
        host.app.bindService(start.putExtra(PREFIX + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // service is set only when settle runs the connection callback.
        host.settle();
    }

    /** What a screen's playTrack does, and its play button when index is the list's current one. */
    private void play(int index) {
        // Handing over the playlist on every call lets a test replace or reorder it between plays.
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoResume(false);
        // The action string comes from the service itself, so the test follows whatever play
        // action it answers to.
        send(new Intent(service.getPlayAction(), null, host.app, service.getClass()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    private void send(String action) {
        send(new Intent(action, null, host.app, service.getClass()));
    }

    private void send(Intent intent) {
        // Cleared before the start so heard() reflects this intent alone.
        broadcasts.clear();
        host.app.startService(intent);
        host.settle();
    }

    /** Lets the device play on for this long. */
    private void playFor(long millis) {
        broadcasts.clear();
        // idleFor moves the looper's clock forward so delayed work, such as position updates and
        // the player's end-of-track event, runs; settle then finishes what that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The broadcasts heard, as "STATE_CHANGED Playing", "POSITION_CHANGED 1000" and so on. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            Object extra = null;
            for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                // The first of the four extras present wins, so a STATE_CHANGED carrying STATE
                // "Playing" yields "Playing".
                extra = extra != null ? extra : intent.getExtras() == null ? null : intent.getExtras().get(PREFIX + "extra." + name);
            }
            // Strips PREFIX + "broadcast.", so ".../broadcast.POSITION_CHANGED" with SEEK_POSITION
            // 1000 becomes "POSITION_CHANGED 1000".
            heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (extra == null ? "" : " " + extra));
        }
        return heard;
    }

    private ShadowMediaPlayer lastPlayer() {
        // The newest player is the one playing the current track.
        return host.players.get(host.players.size() - 1);
    }

    @Test
    public void playsAnAssetTrackAndAStreamTrackWithItsNotification() {
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Low tone",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), heard());
        assertTrue(service.isPlaying() && lastPlayer().isReallyPlaying());
        assertFalse(service.isStreaming());
        // Host's media info gives every non-stream source TRACK_MILLIS as its length.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertEquals("Low tone", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        play(3);
        ShadowMediaPlayer first = host.players.get(0);
        // Switching tracks releases the previous player to END instead of reusing it.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/stream"), lastPlayer().getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Stand-in Radio", service.getCurrentItem().title);
        // Host gives the live stream a length of -1, which the service passes on.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playsADownloadedRemoteFileFromItsCachedCopy() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String url = playlist.getUri(2);
        cache.setFileName(url, "remote.wav");
        cache.setCached(url, true);
        // Marking the remote URL as cached under a file name makes the service read this map when
        // it picks the track's source.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        play(2);
        // The player opens the cached file's path instead of the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), lastPlayer().getDataSource());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        play(0);
        send(service.getPauseAction());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard());
        assertFalse(lastPlayer().isReallyPlaying());
        // Seeking while paused moves the position without starting playback.
        service.seekTo(1500);
        host.settle();
        assertEquals(1500, service.getPosition());

        // Playing the current index again resumes from the sought position rather than restarting.
        play(playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 1500"), heard());
        // Still one player, which proves the resume reused it.
        assertEquals(1, host.players.size());
        assertTrue(lastPlayer().isReallyPlaying());

        send(service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), heard());
        assertFalse(service.hasTrack());
        assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
        // Stopping also takes the service out of the foreground, removing its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsTheNextAndThePreviousTrack() {
        play(0);
        send(service.getNextAction());
        assertEquals("High tone", service.getCurrentItem().title);
        send(service.getPreviousAction());
        assertEquals("Low tone", service.getCurrentItem().title);
        // At the start of the list without repeat, the track plays on.
        send(service.getPreviousAction());
        assertEquals(Arrays.asList(), heard());
        // One player each for the plays of 0, 1 and 0 again; the last previous made none.
        assertEquals(3, host.players.size());
    }

    @Test
    public void repeatsOneTrackOrAllTracksAtTheEndOfATrack() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // After TRACK_MILLIS the track ends; ONE_TRACK replays it on a second player.
        playFor(Host.TRACK_MILLIS);
        assertEquals("High tone", service.getCurrentItem().title);
        assertEquals(2, host.players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 4 is the last track, so ALL_TRACKS wraps round to index 0, "Low tone".
        play(4);
        playFor(Host.TRACK_MILLIS);
        assertEquals("Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(4);
        // With OFF, the end of the last track stops the service and clears its track.
        playFor(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void shufflePlaysThePlaylistsOrder() {
        // What a screen's shuffle button does to the list the service holds.
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        int[] order = new int[playlist.size()];
        // Reshuffles until the first pick is not a live stream, which would never end in playFor,
        // and the second pick is not simply the next index, which would pass without a shuffle.
        do {
            playlist.shuffle();
            // Index -1 makes the first next land on the first track of the shuffled order.
            playlist.setCurrentIndex(-1);
            for (int i = 0; i < order.length; i++) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                order[i] = playlist.getCurrentIndex();
            }
        } while (order[1] == order[0] + 1 || playlist.getItem(order[0]).type.isLiveStream());
        play(order[0]);
        playFor(Host.TRACK_MILLIS);
        assertEquals(playlist.getItem(order[1]), service.getCurrentItem());
        send(service.getNextAction());
        assertEquals(playlist.getItem(order[2]), service.getCurrentItem());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void tellsTheNowPlayingTextAndThePosition() {
        assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
        play(1);
        assertTrue(heard().contains("NOW_PLAYING_TEXT_CHANGED High tone"));
        assertEquals("High tone", service.getNowPlayingText());
        playFor(2000);
        // Positions are broadcast once a second, so 2000 ms yield updates at 1000 and 2000.
        assertEquals(Arrays.asList("POSITION_CHANGED 1000", "POSITION_CHANGED 2000"), heard());
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void aDestroyedPlayerTellsNoMorePositions() {
        play(1);
        // Once the service is destroyed, its player must not go on sending position updates.
        host.stop(AudioService.class);
        playFor(2000);
        assertEquals(Arrays.asList(), heard());
    }

    /** What the audio cache does after a screen's "download and play": it sends the screen's PLAY pending intent. */
    @Test
    public void playPendingIntentLoadsItsPlaylistThroughTheManagerFirst() throws Exception {
        // Saved under the file name the manager's load intent reads.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio199365_playlist.json");
        Playlist other = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio199366_track_files,
                R.array.Audio199366_track_titles, R.array.Audio199366_track_descriptions, R.array.Audio199366_track_types).build();
        other.id = "Audio199366/playlist_0";
        // The service holds a different list, so PLAY must load its own before playing.
        service.setPlaylist(other);

        Intent playIntent = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        playIntent.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio199365_PlaylistManager.getActionPrefix());
        playIntent.putExtra(PREFIX + "extra.TITLE", "High tone");
        Intent loadIntent = Audio199365_PlaylistManager.createLoadIntent(host.app, "Audio199365_playlist.json");
        // Distinct request codes keep the two pending intents from being merged into one.
        playIntent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 2, loadIntent, 0));
        PendingIntent.getService(host.app, 1, playIntent, 0).send();
        host.settle();

        // The second start, right after PLAY, is the manager's LOAD, so the list was loaded before
        // it played.
        assertEquals(Audio199365_PlaylistManager.getActionPrefix() + "action.LOAD", host.started.get(1).getAction());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("High tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
