/*
 * Runs one set of Robolectric UI tests against each audio screen class that screens() lists, with
 * the runner building one ScreenTest per class and naming each run after it. Each test begins with
 * open(), which launches MainActivity, taps the launcher row whose text equals the screen's
 * manifest label, and launches the intent that tap started, so a screen can only be tested if the
 * launcher lists it. Each of tapRow, press, both pick methods and playFor ends in host.settle(),
 * so the assertions that follow see the screen after the player and services have answered. setUp
 * clears the static audio cache map and AudioService.loadedPlaylist and starts a StandInServer,
 * and tearDown destroys the screen and stops that server.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * Each audio screen's jobs, driven as a user runs them: opened from the launcher, its rows tapped
 * and long-pressed, its controls and menu items pressed, with the stand-in server running. A later
 * screen runs the same tests by adding its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each inner array is the argument list for one constructor call, and the name pattern {0}
     * labels each run by its class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio199365.class},
                {Audio199366.class},
                {Audio199369.class},
                {Audio199371.class},
                {Audio199375.class},
                {Audio199381.class},
                {Audio199388.class},
                {Audio199401.class},
                {Audio199404.class},
                {Audio199408.class},
                {Audio199418.class},
                {Audio199420.class},
                {Audio199421.class},
        });
    }

    /**
     * The class of the screen under test in this run; open() looks up its manifest label to find
     * the launcher row.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * Built anew with each test object, as JUnit makes one instance per test method.
     */
    private final Host host = new Host();
    /**
     * Started in setUp; a test that stops it early sets this to null, which tearDown checks.
     */
    private StandInServer server;
    /**
     * Set by open(); tearDown and the rotation tests drive the screen's lifecycle through it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * After controller.recreate() a test must read this again from the controller, because the
     * earlier instance has been destroyed.
     */
    private Activity screen;

    /**
     * The parameterized runner calls this once for each row of screens().
     */
    public ScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process: no audio cache loaded, no playlist handed to the player.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioService.loadedPlaylist = null;
        server = StandInServer.start();
        host.screenBinds();
    }

    @After
    public void tearDown() {
        // Its receivers go, so that no screen of this test hears the next test's broadcasts.
        if (screen != null && !screen.isDestroyed()) {
            // Pause, stop, destroy is the order a finishing activity goes through; the isDestroyed
            // check skips a screen that a test has already destroyed itself.
            controller.pause().stop().destroy();
        }
        // Null when a test stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the screen from the launcher, by its title, as a user does. */
    private void open(Intent extras) throws Exception {
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // The launcher's list is taken to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The manifest label of the screen's activity; it must match a launcher row here and the
        // screen's own title at the end of this method.
        String title = host.app.getPackageManager().getActivityInfo(new ComponentName(host.app, screenClass), 0)
                .loadLabel(host.app.getPackageManager()).toString();
        // Every row is checked, and each row whose text equals the title is clicked, with its
        // position passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The screen receives the intent the tap started, with the test's extras added; if no row
        // matched, nothing was started and this line fails the test.
        Intent sent = shadowOf(main).getNextStartedActivity().putExtras(extras);
        controller = host.launch(sent);
        screen = controller.get();
        assertEquals(title, screen.getTitle().toString());
    }

    private void open() throws Exception {
        open(new Intent());
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Rows are read from the PlaylistAdapter's own items, so that titles and types can be compared
     * with what the screen shows.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The first row of a track of this type. */
    private int row(AudioItem.TrackType type) {
        // Scans from row 0, so the first match wins; with types ASSET, ASSET, REMOTE_FILE, a
        // request for ASSET returns 0 and one for REMOTE_FILE returns 2.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    private View rowView(int position) {
        // Scrolling and then idling the main looper lays the row out, since RecyclerView only
        // holds view holders for laid-out positions; without this,
        // findViewHolderForAdapterPosition returns null for a row off the screen.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        rowView(position).performClick();
        host.settle();
    }

    private void press(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
    }

    private void pick(int menuItemId) {
        // Robolectric selects the options menu item as a tap in the action bar or overflow would.
        shadowOf(screen).clickMenuItem(menuItemId);
        host.settle();
    }

    /** The entry of a row's context menu (long press) in this group; fails if the row offers none. */
    private MenuItem entry(int group, int position) {
        // The row's view fills a fresh ContextMenuBuilder, which runs the screen's context-menu
        // code for that row without a real long press; the first item in the group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    private void pick(int group, int position) {
        // The entry goes straight to onContextItemSelected, as the system sends it when the user
        // picks it.
        screen.onContextItemSelected(entry(group, position));
        host.settle();
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void playFor(long millis) {
        // Moving the main looper's clock forward by this time lets the screen's timed updates run;
        // playFor(2000) moves the shown position to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** The playlist manager's actions that were started. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            // Only intents whose action contains PlaylistManager are kept, in the order they were
            // started, which the first test relies on.
            if (intent.getAction() != null && intent.getAction().contains("PlaylistManager")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void showsItsPlaylistExpandedAndSavedFirstThenLoadedFromItsFile() throws Exception {
        open();
        // The prefix is built from the screen's simple name, so each screen's playlist manager has
        // its own actions.
        String manager = "com.mivorio.dev658544.app673735." + screenClass.getSimpleName() + ".PlaylistManager.action.";
        assertEquals(Arrays.asList(manager + "LOAD", manager + "EXPAND"), managerActions());
        // The saved file is named after the screen class, for example Audio199365_playlist.json,
        // in the app's files folder.
        assertTrue(new File(host.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());
        // The remote playlist is expanded into the streams it names.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, item(list().getAdapter().getItemCount() - 1).type);
        assertEquals(item(0).title, ((TextView) rowView(0).findViewById(R.id.row_title)).getText().toString());
        int rows = list().getAdapter().getItemCount();

        // Destroying the screen and clearing the record of started intents lets the second open's
        // actions be checked apart from the first's.
        controller.pause().stop().destroy();
        host.settle();
        host.started.clear();
        open();
        assertEquals(manager + "LOAD", managerActions().get(0));
        assertFalse(managerActions().contains(manager + "EXPAND"));
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTitleTimesAndSeekBarFollow() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        tapRow(asset);
        assertTrue(player().isPlaying());
        assertEquals(item(asset).title, player().getCurrentItem().title);
        assertEquals(item(asset).title, text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        playFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        // While a track plays, the pause button shows and the play button is gone; the next test
        // checks that they swap when paused.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsPausePlaySkipSeekAndStop() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        tapRow(asset);
        playFor(500);
        press(R.id.pause);
        assertTrue(player().isPaused());
        // Paused, the time stands still and is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.play);
        assertTrue(player().isPlaying());
        press(R.id.next);
        assertEquals(item(asset + 1).title, text(R.id.track_title));
        press(R.id.prev);
        assertEquals(item(asset).title, player().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; a progress
        // of 3000 moves the player to position 3000 and the time text to 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player().getPosition());
        assertEquals("0:03", text(R.id.time_current));
        // Stop is a menu item rather than a button, and it resets the shown time to 0:00.
        pick(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        open();
        tapRow(row(AudioItem.TrackType.ASSET));
        press(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
        pick(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, player().getPlayOrder());

        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        press(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        pick(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception {
        open();
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        tapRow(remote);
        pick(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, item(remote).title) + " " + item(remote).uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));

        int asset = row(AudioItem.TrackType.ASSET);
        pick(4, asset);
        assertEquals(screen.getString(R.string.listening_to, item(asset).title),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionStepsButNotALiveStream() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        // Writing to settings starts out refused, so the screen has to show the explanation
        // dialog.
        canWriteSettings(false);
        pick(1, asset);
        // The explanation, then the system's settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Writing is allowed before the result comes back, as the user would have allowed it on
        // the settings screen.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        // The storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand, since Robolectric does not answer permission
        // requests itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The service start is the last intent the host recorded.
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", 0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        // For a live stream, the screen shows a toast naming the sound kind instead.
        pick(1, row(AudioItem.TrackType.LIVE_STREAM));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED when allowed,
     * otherwise MODE_ERRORED.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The text of the track info dialog's views, from title to description, the hidden ones left out. */
    private List<String> trackInfo() {
        // Reads the most recent dialog, so it must be called after the info dialog is shown and
        // before any other dialog opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        // The array's order is the order of the returned list; hidden views are dropped, so the
        // list's length depends on what the track has.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void showsTrackInfoOfAStreamFromItsServerAndOfAnAssetFromItsTags() throws Exception {
        open();
        int stream = row(AudioItem.TrackType.LIVE_STREAM);
        pick(6, stream);
        List<String> info = trackInfo();
        assertTrue(info.get(0).startsWith(item(stream).title + System.lineSeparator() + System.lineSeparator() + "Stand-in Radio - "));
        assertTrue(info.get(1).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(item(stream).description, info.get(2));

        int asset = row(AudioItem.TrackType.ASSET);
        // The tags are registered before the info is requested, so the dialog can show artist,
        // album and year.
        host.assetTags(item(asset).uri, "The Artist", "The Album", "2001");
        pick(6, asset);
        assertEquals(Arrays.asList(item(asset).title, "The Artist", "The Album", "2001", item(asset).description), trackInfo());
    }

    @Test
    public void aStreamWithoutFiguresShowsItsTitleAndInfoLostToARotationGivesTheToast() throws Exception {
        open();
        int stream = row(AudioItem.TrackType.LIVE_STREAM);
        // Setting the field to null keeps tearDown from stopping the server a second time.
        server.stop();
        server = null;
        pick(6, stream);
        assertEquals(Arrays.asList(item(stream).title, item(stream).description), trackInfo());
        ShadowDialog.getLatestDialog().dismiss();

        // The stream's page is known to fail, so the info comes at once; the screen turns before it is shown.
        screen.onContextItemSelected(entry(6, stream));
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshesItsPlaylist() throws Exception {
        open();
        int rows = list().getAdapter().getItemCount();
        host.started.clear();
        pick(R.id.refresh);
        assertEquals(Arrays.asList("com.mivorio.dev658544.app673735." + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND"),
                managerActions());
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    private String rowState(int position) {
        return ((TextView) rowView(position).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void thePlayingRowIsMarkedAndItsMenuPausesRewindsAndStops() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        tapRow(asset);
        assertEquals(screen.getString(R.string.playlist_row_playing), rowState(asset));
        // Two seconds of play give the rewind a position to undo.
        playFor(2000);
        pick(16, asset);
        assertTrue(player().isPaused());
        assertEquals(screen.getString(R.string.playlist_row_paused), rowState(asset));
        pick(18, asset);
        assertEquals(0, player().getPosition());
        pick(17, asset);
        assertTrue(player().isStopped());
        assertEquals("", rowState(asset));
    }

    @Test
    public void downloadsARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        open();
        int remote = row(AudioItem.TrackType.REMOTE_FILE);
        AudioCacheService cache = host.service(AudioCacheService.class);
        pick(11, remote);
        // The cache service chooses the file path for the URI, and that file must exist once the
        // download has settled.
        String path = cache.getFilePath(item(remote).uri);
        assertTrue(new File(path).exists());
        // The last media player created must have the local file as its data source, not the URL.
        assertEquals(DataSource.toDataSource(path), host.players.get(host.players.size() - 1).getDataSource());
        assertEquals(item(remote).title, player().getCurrentItem().title);
        assertEquals(screen.getString(R.string.playlist_row_playing) + " · " + screen.getString(R.string.playlist_row_downloaded),
                rowState(remote));

        pick(R.id.stop);
        pick(15, remote);
        assertTrue(player().isPlaying() && !player().isStreaming());
        pick(R.id.stop);
        pick(19, remote);
        assertFalse(new File(path).exists());
        assertEquals("", rowState(remote));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // The file host sends in real time: the two-second track takes two seconds.
        System.setProperty("standin.kbps", "64");
        try {
            open();
            int remote = row(AudioItem.TrackType.REMOTE_FILE);
            screen.onContextItemSelected(entry(12, remote));
            String downloading = screen.getString(R.string.playlist_row_downloading);
            // Waits at most 500 rounds of 10 ms, about five seconds, delivering pending work each
            // round, until the row shows downloading.
            for (int wait = 0; !rowState(remote).equals(downloading) && wait < 500; wait++) {
                host.deliver();
                Thread.sleep(10);
            }
            // After the cancel, the cache must not mark the URI as cached, and neither the file
            // nor its .part file may remain.
            pick(13, remote);
            assertEquals(screen.getString(R.string.playlist_row_download_cancelled), rowState(remote));
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertFalse(cache.isCached(item(remote).uri));
            String path = cache.getFilePath(item(remote).uri);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());

            // Back at full speed, the same track downloads to the same path and plays from there,
            // so a cancelled download does not stop a later one.
            System.clearProperty("standin.kbps");
            pick(11, remote);
            assertTrue(new File(path).exists());
            assertEquals(DataSource.toDataSource(path), host.players.get(host.players.size() - 1).getDataSource());
        } finally {
            System.clearProperty("standin.kbps");
        }
    }

    @Test
    public void goToCurrentTrackTellsWhatItCan() throws Exception {
        open();
        pick(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsOnTheRowOfTheAutoPlayTrackExtra() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals(item(1).title, player().getCurrentItem().title);
    }

    @Test
    public void keepsTheOpenDialogTheModesAndTheListPositionAcrossARotation() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        host.assetTags(item(asset).uri, "The Artist", "The Album", "2001");
        press(R.id.indicator_shuffle);
        press(R.id.indicator_repeat);
        pick(6, asset);
        List<String> info = trackInfo();
        // Asking for the last row's view scrolls the list to it, so the first visible position is
        // recorded at the list's end.
        rowView(list().getAdapter().getItemCount() - 1);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition();

        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(info, trackInfo());
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        tapRow(asset);
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void anAssetsInfoStillBeingFetchedIsShownAfterARotation() throws Exception {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        host.assetTags(item(asset).uri, "The Artist", "The Album", "2001");
        // The screen turns while its playlist is loaded anew and the tags are still being read.
        screen.onContextItemSelected(entry(6, asset));
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(Arrays.asList(item(asset).title, "The Artist", "The Album", "2001", item(asset).description), trackInfo());
    }

    @Test
    public void theUpArrowReturnsToTheLauncher() throws Exception {
        open();
        assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        pick(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
