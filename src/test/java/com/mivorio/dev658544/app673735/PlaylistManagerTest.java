/*
 * Runs the same four scenarios against each of the thirteen Audio<id>_PlaylistManager classes,
 * reached by reflection because each has its own class, action and broadcast prefix, and static
 * playlist accessor names. The constructor registers a local broadcast receiver for that manager's
 * five broadcasts and records each one in heard. Tests start the manager as a service with action
 * intents and extras, call host.settle() so it runs, and then read the static playlist through the
 * getter. They read the status from the manager's SharedPreferences. The expand tests put
 * StandInServer, or a ServerSocket that accepts and never answers, on the loopback for the remote
 * playlist.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * Each screen's playlist manager, driven as its screen drives it: started intents with the extras
 * its code reads, answers heard as local broadcasts, its status read from its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix across all managers, while action and broadcast names carry the
     * screen's id through prefix().
     */
    static final String EXTRA = "com.mivorio.dev658544.app673735.PlaylistManager.extra.";
    /**
     * One day in milliseconds; PlaylistTest uses it too.
     */
    static final long DAY_MILLIS = 86400000L;

    /** The screen, and its manager's names for setting and getting the playlist it works on. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // Each row holds the screen id, then the static setter and getter names for its playlist.
        // Most managers use the Current pair, but 199375, 199401, 199420 and 199421 differ.
        return Arrays.asList(new Object[][] {
                {"199365", "setCurrentPlaylist", "getCurrentPlaylist"}, {"199366", "setCurrentPlaylist", "getCurrentPlaylist"},
                {"199369", "setCurrentPlaylist", "getCurrentPlaylist"}, {"199371", "setCurrentPlaylist", "getCurrentPlaylist"},
                {"199375", "setSharedPlaylist", "getSharedPlaylist"}, {"199381", "setCurrentPlaylist", "getCurrentPlaylist"},
                {"199388", "setCurrentPlaylist", "getCurrentPlaylist"}, {"199401", "setCachedPlaylist", "getCachedPlaylist"},
                {"199404", "setCurrentPlaylist", "getCurrentPlaylist"}, {"199408", "setCurrentPlaylist", "getCurrentPlaylist"},
                {"199418", "setCurrentPlaylist", "getCurrentPlaylist"}, {"199420", "setPlaylist", "getPlaylist"},
                {"199421", "setPlaylist", "getPlaylist"}});
    }

    private final String screen;
    private final String setter;
    private final String getter;
    private final Host host = new Host();
    /** The manager's broadcasts, as "PLAYLIST_LOADED" or "ERROR <STATUS extra>". */
    private final List<String> heard = new ArrayList<>();

    public PlaylistManagerTest(String screen, String setter, String getter) {
        this.screen = screen;
        this.setter = setter;
        this.getter = getter;
        // The receiver is registered at construction time, before any service starts, so no
        // broadcast a test causes is missed.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        // A filter rejects an intent carrying a category it lacks, so DEFAULT is added to also
        // match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, the Audio199365 ERROR broadcast with STATUS ERROR_EXPANDING is
                // recorded as "ERROR ERROR_EXPANDING"; a broadcast with no STATUS is recorded as
                // its bare name.
                heard.add(intent.getAction().substring((prefix() + "broadcast.").length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private String prefix() {
        // For screen 199365 this gives
        // "com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.", which ends in a dot
        // ready for "action." or "broadcast.".
        return "com.mivorio.dev658544.app673735.Audio" + screen + ".PlaylistManager.";
    }

    private String fileName() {
        return "Audio" + screen + "_playlist.json";
    }

    private int array(String name) {
        // Resolves an array such as Audio199365_track_files by name. getIdentifier returns 0 if no
        // such array exists.
        return host.app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", host.app.getPackageName());
    }

    private Class<?> manager() throws ClassNotFoundException {
        return Class.forName(getClass().getPackage().getName() + ".Audio" + screen + "_PlaylistManager");
    }

    private Intent intent(String action) throws ClassNotFoundException {
        // An explicit intent, naming the manager class, so startService reaches that screen's
        // manager whatever the action.
        return new Intent(prefix() + "action." + action, null, host.app, manager());
    }

    private Object call(String method, Class<?>[] types, Object... args) throws Exception {
        // The accessors are static, hence the null target. getDeclaredMethod needs the exact
        // parameter types, which the callers pass.
        return manager().getDeclaredMethod(method, types).invoke(null, args);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        call(setter, new Class<?>[] {Playlist.class}, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) call(getter, new Class<?>[0]);
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot. The result is null
        // until the manager has stored a status.
        return host.app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** What a screen's expandPlaylist sends: an empty template with the playlist's id, and the ids of its arrays. */
    private void startExpand() throws Exception {
        // Only the id is set. The tracks come from the array ids in the extras, so the manager
        // must fill this empty playlist itself.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.app);
        template.id = "Audio" + screen + "/playlist_0";
        setPlaylist(template.build());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", fileName());
        // With this flag the manager saves after expanding, which is why a passing expand is heard
        // as EXPANDED then SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Only starts the service. Callers choose settle() to finish it or deliver() to leave it
        // running.
        host.app.startService(expand);
    }

    private void load(String fileName, long maxAgeMillis) throws Exception {
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        host.settle();
    }

    @Test
    public void expandsTheRemotePlaylistIntoItsStreamsAndSaves() throws Exception {
        // The server has to outlive host.settle(), and the finally block stops it even if the
        // expand fails.
        StandInServer server = StandInServer.start();
        try {
            startExpand();
            host.settle();
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("SAVED", status());
        Playlist expanded = getPlaylist();
        assertEquals("Audio" + screen + "/playlist_0", expanded.id);
        String[] files = host.app.getResources().getStringArray(array("files"));
        assertEquals(files.length, expanded.size());
        // Every entry but the last keeps its listed URI. The last entry becomes exactly one live
        // stream on the server, since the sizes match.
        for (int i = 0; i < files.length - 1; i++) {
            assertEquals(files[i], expanded.getUri(i));
        }
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(files.length - 1).type);
        assertEquals("http://127.0.0.1:" + server.port() + "/stream", expanded.getUri(files.length - 1));
        assertTrue(new File(host.app.getFilesDir(), fileName()).exists());
    }

    @Test
    public void loadsTheSavedPlaylistWithinItsMaxAgeElseNotLoaded() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.id = "Audio" + screen + "/playlist_0";
        // The playlist is saved first and then cleared through the setter, so the values checked
        // after load must come from the file.
        setPlaylist(builder.addTracks(host.app, array("files"), array("titles"), array("descriptions"), array("types")).build());
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName()));
        host.settle();
        setPlaylist(null);

        load(fileName(), DAY_MILLIS);
        assertEquals("Audio" + screen + "/playlist_0", getPlaylist().id);
        assertEquals(5, getPlaylist().size());
        // A successful load also publishes the playlist to AudioService.loadedPlaylist.
        assertEquals(getPlaylist(), AudioService.loadedPlaylist);
        assertEquals("FRESH", status());
        // Sleeping 5 ms makes the file older than the 1 ms max age of the next load, which must
        // then report STALE.
        Thread.sleep(5);
        load(fileName(), 1);
        assertEquals("STALE", status());
        load("Audio" + screen + "_missing.json", DAY_MILLIS);
        assertEquals("NOT_FOUND", status());
        // Only a successful load broadcasts PLAYLIST_LOADED. Refused loads carry their status as
        // PLAYLIST_NOT_LOADED, and the playlist is never expanded.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    @Test
    public void cancelsARunningExpand() throws Exception {
        // Listening on StandInServer.DEFAULT_PORT puts this socket where the expander fetches the
        // remote playlist, and it never replies. Closing the socket at the end of the block
        // releases both sides.
        try (ServerSocket silent = new ServerSocket(StandInServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            // A 10 s accept timeout turns an expander that never connects into a test failure, not
            // a hang.
            silent.setSoTimeout(10000);
            startExpand();
            // Unlike settle(), this must return while the expand is still running, or accept()
            // below would never see it connect.
            host.deliver();
            silent.accept(); // the expander is waiting for the remote playlist now
            host.app.startService(intent("CANCEL"));
            host.settle();
        }
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals("CANCELLED_EXPANDING", status());
        // A cancelled expand leaves no saved file behind.
        assertFalse(new File(host.app.getFilesDir(), fileName()).exists());
    }

    @Test
    public void anUnreachableRemotePlaylistGivesTheErrorBroadcastAndStatus() throws Exception {
        // No server is started here, so fetching the remote playlist fails.
        startExpand();
        host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertEquals("ERROR_EXPANDING", status());
    }
}
