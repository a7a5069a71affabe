/*
 * Builds the Audio199365 playlist from its resource arrays and shows it through PlaylistAdapter in
 * a RecyclerView. It then checks row text, the current-row colour, click forwarding and the
 * context-menu groups against the playback and cache state. setUp registers an AudioCacheMap with
 * AudioCacheService under "audio_cache.dat" before the adapter exists. The tests then change the
 * playlist's current index and playbackState, and the cache's status, directly. They read each row
 * only through row(), which lays the list out again first.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen's list of tracks: its rows, taps and row menus, as the screen sets it up. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Row positions, in the Audio199365 track arrays, of an asset, a remote file and a live
     * stream. Position 1 is used unnamed.
     */
    private static final int ASSET = 0, REMOTE_FILE = 2, STREAM = 3;

    private final Host host = new Host();
    /**
     * Receives each position that the adapter hands to its tap listener, via taps::add.
     */
    private final List<Integer> taps = new ArrayList<>();
    private final AudioCacheMap cache = new AudioCacheMap(10, null);
    private Playlist playlist;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The map is put under the same name the adapter's cache lookups use, so cache.setStatus
        // calls made later show up in rows and menus.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        playlist = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio199365_track_files,
                R.array.Audio199365_track_titles, R.array.Audio199365_track_descriptions, R.array.Audio199365_track_types).build();
        // the screen hears taps and puts its own entries (here track info, group 6) first in a row's menu
        PlaylistAdapter adapter = new PlaylistAdapter(host.app, taps::add,
                (menu, position) -> menu.add(6, position, 0, "Track info"), playlist, R.layout.audio_list_row_audio199365);
        list = new RecyclerView(host.app);
        list.setLayoutManager(new LinearLayoutManager(host.app));
        list.setAdapter(adapter);
    }

    private View row(int position) {
        // The list is measured and laid out on each call so that rows exist and show the latest
        // state. At 4000 px tall all five rows fit, so child index equals adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden field reads as "", so a test cannot tell an empty visible label from a hidden
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The groups of the row's menu after the screen's own entry; every entry's id is the row. */
    private List<Integer> menu(int position) {
        // The platform's internal ContextMenuBuilder gives a real ContextMenu to collect the items
        // a row's listener adds.
        ContextMenu menu = new ContextMenuBuilder(host.app);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // The loop starts at 1 to skip the screen's own entry. For example, a row offering play
        // only yields [14].
        for (int i = 1; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(position, menu.getItem(i).getItemId());
        }
        // Checked after the loop, which confirms the screen's entry is placed ahead of every
        // adapter entry.
        assertEquals(6, menu.getItem(0).getGroupId());
        return groups;
    }

    @Test
    public void theRowsShowTheTracksMarkThePlayingOneAndHandOnTaps() {
        // Row 1 becomes the current track while playing, so it should read "Playing" and carry the
        // current-row colour. Row 0 keeps no background and no state text.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // The cache state is keyed by the track's URI, which is why the remote file's row reads
        // "Downloading".
        cache.setStatus(playlist.getUri(REMOTE_FILE), CacheItem.CacheState.DOWNLOADING);

        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("The live stream of the stand-in radio station.", text(row(STREAM), R.id.row_description));
        assertEquals("Playing", text(row(1), R.id.row_state));
        assertEquals(host.app.getColor(R.color.playlist_row_current), ((ColorDrawable) row(1).getBackground()).getColor());
        assertNull(row(0).getBackground());
        assertEquals("", text(row(0), R.id.row_state));
        assertEquals("Downloading", text(row(REMOTE_FILE), R.id.row_state));

        // A click on the stream row reaches the listener with its position, 3.
        row(STREAM).performClick();
        assertEquals(Arrays.asList(STREAM), taps);
    }

    @Test
    public void aRowsMenuOffersThePlayerAndCacheEntriesItsStateAllows() {
        String file = playlist.getUri(REMOTE_FILE);
        // The asset and the stream, with no cache entry and not current, get only group 14.
        assertEquals(Arrays.asList(14), menu(ASSET));
        assertEquals(Arrays.asList(14), menu(STREAM));
        // download and play, download, play
        assertEquals(Arrays.asList(11, 12, 14), menu(REMOTE_FILE));
        // While queued or downloading, group 13 takes the place of 11 and 12.
        cache.setStatus(file, CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList(13, 14), menu(REMOTE_FILE));
        cache.setStatus(file, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(13, 14), menu(REMOTE_FILE));
        // The download counts as finished only with both the cached flag and the DOWNLOADED
        // status.
        cache.setCached(file, true);
        cache.setStatus(file, CacheItem.CacheState.DOWNLOADED);
        // play the download, delete it
        assertEquals(Arrays.asList(15, 19), menu(REMOTE_FILE));

        // the player's current track: pause, stop, rewind while it plays; play, stop, rewind while paused
        playlist.setCurrentIndex(REMOTE_FILE);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // As the playing current track, the remote file swaps 15 for 16, 17 and 18, and keeps 19
        // because it is still downloaded.
        assertEquals(Arrays.asList(16, 17, 18, 19), menu(REMOTE_FILE));
        playlist.setCurrentIndex(STREAM);
        assertEquals(Arrays.asList(16, 17, 18), menu(STREAM));
        playlist.playbackState = AudioService.PlaybackState.Preparing;
        // While Preparing, 16 is dropped, leaving 17 and 18.
        assertEquals(Arrays.asList(17, 18), menu(STREAM));
        playlist.setCurrentIndex(ASSET);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals(Arrays.asList(14, 17, 18), menu(ASSET));
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        // Once Stopped, the current track is offered only what a non-current track gets.
        assertEquals(Arrays.asList(14), menu(ASSET));

        // a track with a stored position can be taken back to the start
        cache.setProgress(playlist.getUri(1), 5000);
        // Track 1 is not current, yet its stored 5000 position alone adds group 18.
        assertEquals(Arrays.asList(14, 18), menu(1));
        // no cache yet: a remote file can still be downloaded
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(Arrays.asList(11, 12, 14), menu(REMOTE_FILE));
    }
}
