/*
 * Shows a list of tracks and plays them through the bound AudioService. onCreate builds the list
 * from resource arrays, or asks Audio199421_PlaylistManager to load or expand it, and the
 * manager's broadcasts replace the list later. The controls, seek bar and rows follow the player
 * only while it holds this same list (isServicePlayingPlaylist), so a player busy with another
 * list leaves the idle state shown here. Context menu entries either call the player and
 * AudioCacheService, or start one of two chains. In the track info chain, dialog 3 starts a fetch
 * and a callback fills the trackInfo fields and opens dialog 2; in the sound chain, the
 * write-settings screen comes first, then the storage permission, then SetRingtoneService.
 */
package com.mivorio.dev658544.app673735;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen 199421. It shows its list in a RecyclerView, drives AudioService through start
 * intents and a binding, keeps downloads in the shared audio cache, and follows the player, the
 * cache and its playlist manager through local broadcasts. The bindings and the receivers live
 * from onStart to onStop. Track info comes through Audio199421PlaylistCallback, TrackInfoCallback,
 * TrackInfoFallback and ErrorToast.
 */
public class Audio199421 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix of the manager's action and broadcast names, as in MANAGER + "action.LOAD" or MANAGER
     * + "broadcast.PLAYLIST_LOADED"; the filter built in onStart matches only names built from it.
     */
    private static final String MANAGER = "com.mivorio.dev658544.app673735.Audio199421.PlaylistManager.";
    /**
     * Prefix of the extra keys sent to the manager, as in EXTRA + "FILENAME"; unlike MANAGER, it
     * holds no screen name.
     */
    private static final String EXTRA = "com.mivorio.dev658544.app673735.PlaylistManager.extra.";
    /**
     * The file the manager loads this list from and saves it to; the GROUP_CACHE play intent
     * passes it on inside the manager's load intent too.
     */
    private static final String PLAYLIST_FILE = "Audio199421_playlist.json";
    /**
     * Maximum age of the saved list accepted at a normal start and at onRestart: 24 * 3600 * 1000
     * = 86,400,000 ms, with the long literal making the last product long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000L;
    /**
     * Ids for showDialog and removeDialog: 2 is the track info result, 3 the indeterminate
     * progress shown while its fetch runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_ACTIVITY = 50;
    /**
     * Groups 1 to 3 are also the storage permission request codes and map to RingtoneManager types
     * in getRingtoneType; onRequestPermissionsResult tells them from other codes by these values.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups from 11 on are only handled in onContextItemSelected; populateContextMenu itself adds
     * groups 1, 2, 3, 4 and 6.
     */
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ONLY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Vertical scroll of the track info text: saved while dialog 2 is shown, reset to 0 by
     * updateTrackInfoViews and applied by onPrepareDialog once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, filled by showTrackInfo or the callback classes and saved across
     * recreation; a null or empty one hides its heading, line and text, except the title, which
     * falls back to track_has_no_title.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from when dialog 2 is opened until OK or cancel; onPrepareDialog fills the dialog only
     * while it is set, and onCreate then accepts a list of any age.
     */
    boolean showingTrackInfo;
    /**
     * A stream URL whose status page failed (set by Audio199421PlaylistCallback). Its next track info skips the
     * fetch. Kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info dialog 3 fetches; set by the track info menu entry and cleared when a
     * result is shown, when an asset fails to open, on cancel and in onDestroy. Saved as
     * "GettingTrackInfo", so a recreated screen still knows it.
     */
    private AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it;
     * clearTrackInfo forgets it once a result is shown.
     */
    private MetadataTask metadataTask;
    /**
     * -1 until onCreate reads it; the share option's last fallback names the app with it.
     */
    private int appNameResId = -1;
    /**
     * The sound type (a permission request code) and the row of a ringtone request, held across
     * the settings and permission round trips; -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Created once by showToast and reused for every later text.
     */
    private Toast toast;
    /**
     * The last text given to setTrackTitle, also saved as "StatusText"; several checks compare it
     * with the no_track string to know whether the title shows a real track.
     */
    private String statusText;
    /**
     * Fallback colours for when the theme names no toolbar style; applyThemeColors overwrites both
     * otherwise.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is set, so a binding
     * still pending is released too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Taken from bindService's return value, so a refused binding is never unbound in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The visibility that the next blink tick gives the current time view.
     */
    private boolean titleBlinkState;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler uiHandler = new Handler();
    /**
     * True when the track arrays need the manager to build the list; the list is then loaded,
     * expanded and saved through the manager, else onCreate builds it at once.
     */
    private boolean playlistExpandable;
    /**
     * A row to play once both the list and the player are there (the "AutoPlayTrack" extra); -1
     * for none.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry; null before the menu exists and when the list cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh progress asked for while no menu item existed; onCreateOptionsMenu shows it once
     * the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh entry; it is set only for an expandable list.
     */
    private boolean needRefreshAction;
    /**
     * The list shown; it may be swapped for the player's own instance when both are the same list,
     * or for the manager's result.
     */
    private Playlist playlist;
    /**
     * Looked up again by each updateSeekBar and set to null in onStop; the receiver checks it for
     * null before writing.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrackAt; while it is null, updateSeekBar writes the player's
     * title over whatever statusText holds.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated when dialog 2 is first created; until then no scroll offset can be saved.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199421_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The views come first, then the saved state (it decides the age of the list to load), then
     * the playlist: built here from the track arrays, or loaded or expanded by the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio199421_activity_title);
        // The controls come from a stub, and -1 (View.NO_ID) as inflated id keeps the id of the
        // inflated layout's root; a layout without the stub skips this.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            stub.inflate();
        }
        // A button missing from the layout is skipped; the same six ids get their tint in
        // applyThemeColors.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            View button = findViewById(id);
            if (button != null) button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes do not
        // re-measure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        appNameResId = AppConfig.getAppNameResId(this);
        boolean restoringTrackInfo = false;
        // The saved state is read before the list source is chosen, since a shown or pending track
        // info decides the age of list that is accepted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog 2 that was open and a fetch that was running both count as track info to
            // restore.
            restoringTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title shown before recreation, such as an error message, comes back before any
            // player broadcast.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        Intent intent = getIntent();
        // The intent's auto-play row counts only on a fresh start; after recreation the saved
        // value wins, which is -1 once the row was played.
        if (intent != null && savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

        // While the manager is loading, the list arrives by broadcast; otherwise it is built here
        // or asked for here.
        if (!Audio199421_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199421_track_types, R.array.Audio199421_track_files);
            if (playlistExpandable)
            {
                // An expandable list always offers the refresh entry.
                needRefreshAction = true;
                // A list of any age is taken while track info is shown or being restored.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : ONE_DAY_MILLIS);
            }
            else
            {
                // A plain list is built at once from the four track arrays, with no manager and no
                // refresh entry involved.
                Playlist.PlaylistExpander expander = newExpander();
                playlist = expander.addTracks(this, R.array.Audio199421_track_files, R.array.Audio199421_track_titles, R.array.Audio199421_track_descriptions, R.array.Audio199421_track_types).build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation the two flags came from the saved state; on a fresh start they are
            // worked out here.
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio199421_track_types, R.array.Audio199421_track_files);
            // The manager is still at work: its result arrives through the receiver.
            if (Audio199421_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // The volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyThemeColors();
    }

    /**
     * The play and pause buttons, the title and the times take the toolbar theme's primary text
     * colour, shuffle and repeat its secondary one until their mode is on.
     */
    private void applyThemeColors()
    {
        // 0 means the theme names no toolbar style, and the default colours stay.
        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarStyleId);
            primaryColor = ThemeUtils.getPrimaryColor(toolbarStyle);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarStyle, primaryColor);
        }
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            ImageView iv = (ImageView) findViewById(id);
            // SRC_IN replaces the icon's colours with the tint and keeps its shape;
            // updateShuffleIcon and updateRepeatIcon recolour the two mode icons later.
            if (iv != null) iv.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            TextView tv = (TextView) findViewById(id);
            if (tv != null) tv.setTextColor(primaryColor);
        }
    }

    /**
     * Binds the player and the audio cache and registers the receivers; onStop undoes each.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Both flags are checked so that a second onStart before the first connection arrives does
        // not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // PLAYER_TYPE 0 goes with the start intent, as with this screen's play intents.
            Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next onStart registers it again.
        if (audioServiceReceiver == null)
        {
            // State, title, position and error broadcasts all go to AudioServiceReceiver, which
            // tells them apart by action.
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            // An intent matches a filter only if the filter lists each of its categories, so
            // DEFAULT lets broadcasts carrying that category through.
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(MANAGER + "broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // Without a player yet this shows the idle state; the player connection calls it again
        // once connected.
        updateSeekBar();
    }

    /**
     * The receivers were gone while stopped: a list that the manager expanded or saved meanwhile
     * is taken now.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list goes through the manager, so only it can have changed while
        // stopped.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio199421_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved list is asked for with the one-day limit; a PLAYLIST_NOT_LOADED answer
                // leads to a new expansion through the receiver.
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored on each pause, so refreshAdapter can return to it.
        saveListState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The list goes back to its file on each stop unless the manager is already writing it.
        if (playlistExpandable && !Audio199421_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceBinding)
        {
            // unbindService is reached only for a binding this screen made, since both flags start
            // false and are set only in onStart.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver that was registered is unregistered; a null one was never registered.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] { audioServiceReceiver, playlistManagerReceiver, audioCacheServiceReceiver }) {
            if (receiver != null) broadcastManager.unregisterReceiver(receiver);
        }
        audioServiceReceiver = null;
        playlistManagerReceiver = null;
        audioCacheServiceReceiver = null;
        // The next updateSeekBar looks these views up again and writes the player's title.
        trackTitleView = null;
        seekBar = null;
        // The refresh progress is collapsed and any remembered request dropped; the manager's next
        // answer or a refresh shows it again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running would show its dialog on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The player reference is dropped, so the destroyed screen no longer holds it.
        audioService = null;
        // The blink timer is stopped, so its runnable stops touching this screen's views.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Every key is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Left out when no fetch is pending; getParcelable then gives null in onCreate.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is shown; otherwise onCreate falls back to
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) outState.putInt("TrackInfoScrollY", sv.getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    /**
     * The empty list with this screen's id, owner and modes, that the track arrays fill.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199421/playlist_12";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Play order and repeat mode come from the shared player preferences, so a new list starts
        // in the modes last chosen.
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * The manager builds the list from the track arrays, expands its remote playlists and saves
     * it. The answer is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio199421_PlaylistManager.class);
        // The list itself goes through a static setter before the service starts; the intent
        // carries only resource ids, the file name and the save flag.
        Audio199421_PlaylistManager.setPlaylist(newExpander().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio199421_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio199421_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio199421_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio199421_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // With this flag the manager writes the expanded list to PLAYLIST_FILE, which is why the
        // receiver saves only loaded lists.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shows until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
        // hides it.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The receiver handles the answer: PLAYLIST_LOADED takes the list, PLAYLIST_NOT_LOADED
        // starts an expansion. Callers pass ONE_DAY_MILLIS, or 0 while track info is shown or
        // restored.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio199421_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio199421_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The list goes to the manager through the static setter, as in expandPlaylist.
        Audio199421_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list, back at the saved row, and plays the auto-play row once the player
     * is there too.
     */
    private void refreshAdapter() {
        // The first call creates the adapter with this screen as click and menu listener; later
        // calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199421));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play needs a list, a player and a row; without the player it waits for
        // onServiceConnected, which plays the same row.
        if (playlist == null || audioService == null || autoPlayTrack < 0) return;
        // Auto-play never interrupts this list while it plays or is paused.
        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
        }
        // The row is used up even when the player was busy with this list, so it is never played
        // later.
        autoPlayTrack = -1;
    }

    private void redrawRows() {
        // Before any list there is no adapter and nothing to redraw.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The screen's own entries; PlaylistAdapter adds the player and cache entries after them. The
     * item id is the row, the group the action.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // A stale or invalid row gets no entries from this screen.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        menu.setHeaderTitle(audioItem.title);
        // The row goes in as the item id, so onContextItemSelected reads it back with getItemId
        // while the group picks the action.
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        // The ringtone entry needs telephony; setRingtone checks it again.
        if (hasTelephony()) menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every entry of this menu carries its row as item id.
        int position = item.getItemId();
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        // An entry whose row no longer exists goes to the superclass.
        if (audioItem == null) return super.onContextItemSelected(item);
        Intent intent;
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                // The item must be stored before showDialog, since onPrepareDialog for dialog 3
                // reads it to start the fetch.
                pendingItem = audioItem;
                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                break;
            case GROUP_RINGTONE:
            case GROUP_NOTIFICATION_SOUND:
            case GROUP_ALARM_SOUND:
                // The group is also the request code of the storage permission for that sound.
                // Writing settings is asked first, storage after it.
                if (canWriteSettings()) {
                    requestStoragePermission(item.getGroupId(), position);
                } else {
                    requestWriteSettings(item.getGroupId(), position);
                }
                break;
            case GROUP_SHARE:
                // The shared text describes this row through getNowPlayingText, not what the
                // player plays.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getNowPlayingText(audioItem));
                startActivity(intent);
                break;
            case GROUP_CACHE:
                // Non-cacheable tracks and live streams get nothing.
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                // Played once downloaded: the player reloads this list from its file if it holds
                // another one by then.
                Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                // The player gets the row, the list's id, the manager's prefix and the title, so
                // it can find or reload this list once the download finishes.
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199421_PlaylistManager.getActionPrefix());
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", audioItem.title);
                Intent playlistLoadIntent = Audio199421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                // Each PendingIntent gets a fresh request code: with flags 0, an earlier one whose
                // intent differs only in extras would be returned instead, still carrying its old
                // row.
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                PendingIntent actionIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, 0);
                // A bound cache service is called directly; otherwise the download goes through a
                // start intent carrying the same auto-play intent.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, actionIntent);
                } else {
                    intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", actionIntent);
                    startService(intent);
                }
                break;
            case GROUP_DOWNLOAD:
                // A plain download, with no playing after it.
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // A download can be cancelled only through the bound service; without it this
                // entry does nothing.
                if (audioCacheService != null) audioCacheService.cancelDownload(audioItem.uri);
                break;
            case GROUP_PLAY:
            case GROUP_PLAY_ONLY:
                // Both play entries behave the same here.
                playTrackAt(position);
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the row is the player's current row of this list;
                // other rows are ignored.
                if (isCurrentItem(position)) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case GROUP_STOP:
                if (isCurrentItem(position)) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case GROUP_RESTART:
                // The current row goes back to 0 in the player; every row forgets its stored
                // position.
                if (isCurrentItem(position)) audioService.seekTo(0);
                if (audioCacheService != null) audioCacheService.setProgress2(audioItem.uri, 0);
                redrawRows();
                break;
            case GROUP_DELETE:
                // Deleting works with or without the binding, as downloading does.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled entry consumes the event.
        return true;
    }

    @Override
    public final void onItemClicked(int position)
    {
        // A negative position, such as a row no longer in the adapter, is ignored.
        if (position >= 0) playTrackAt(position);
    }

    /**
     * Hands this list to the player and plays the row. Without a player only the list's cursor
     * moves.
     */
    private void playTrackAt(int position)
    {
        // The cursor moves even without a player, so a later tap on play starts at this row.
        if (playlist != null) playlist.setCurrentIndex(position);
        // A row out of range (getItem gives null) stops here, after the cursor has been set.
        if (audioService == null || playlist == null || playlist.getItem(position) == null) return;
        // The player gets this list each time and starts the track from 0 without resuming a
        // stored position.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
        startService(intent);
        // The title of the new track replaces the one shown.
        trackTitleView = null;
        updateSeekBar();
    }

    /**
     * The repeat and shuffle modes are kept for every screen under one name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", MODE_PRIVATE);
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The mode goes to the player, this list, the icon and the shared preferences; commit
        // writes it before returning, and a null toast text shows nothing.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        getPlayerPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toast);
    }
    /**
     * A shuffle shuffles this list, and the player's list too unless it is the same, already
     * shuffled one.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode, String toast) {
        if (playlist != null) {
            // This list is reshuffled on each shuffle request.
            playlist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        getPlayerPreferences().edit().putString("PLAYLIST_MODE", playlistMode.name()).commit();
        showToast(toast);
    }
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value is a name that setRepeatMode wrote; with none stored the mode is OFF.
        return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    private Playlist.PlayOrder getPlaylistMode() {
        // With none stored the order is SEQUENTIAL.
        return Playlist.PlayOrder.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    private void updateModeIcons() {
        // The icons show the stored modes, which a loaded list may not share until the receiver
        // sets them.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The first fully visible row, kept in this screen's preferences across pauses and rotations.
     */
    private void restoreListPosition() {
        // Reads the row saveListState stored, or 0 when none is stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }
    private void saveListState() {
        // -1 means no row is fully visible, as with an empty list; 0 is stored then.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex == -1 ? 0 : listIndex).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // The share entry always shows in the toolbar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item is there for an expandable list only; a refresh started before the
        // menu existed shows its progress now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // Any mode but SEQUENTIAL checks "shuffle on".
        shuffle.findItem(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // ONE_TRACK and ALL_TRACKS check their own entries; any other mode checks "repeat off".
        repeat.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The menu entries call the same setters as the toolbar buttons, but show no toast.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.stop:
                // Without a player the stop entry does nothing, yet the event is still consumed.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The row is stored first, so refreshAdapter returns to it when the expanded list
                // arrives.
                saveListState();
                expandPlaylist();
                return true;
            case R.id.share:
                // What the player plays (with its link when it is a remote track), else the
                // list's current row, else the app.
                String text = "";
                AudioItem audioItem = null;
                // Example: a player playing a remote track with text "Song" gives
                // listening_to("Song") plus a space and its uri; a text equal to no_track is
                // skipped, leaving the uri alone.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, nowPlaying);
                    audioItem = audioService.getCurrentItem();
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // Only the player's remote item adds its uri here; a list row's link is already
                // part of getNowPlayingText.
                if (audioItem != null && audioItem.isRemote()) text = text.length() > 0 ? text + " " + audioItem.uri : audioItem.uri;
                // With nothing found at all, the text names the app.
                if (text.length() == 0) text = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the player holds this list; the controls and the player's broadcasts count only
     * then.
     */
    private boolean isServicePlayingPlaylist() {
        // isSamePlaylist decides, since the player's list may be another object holding the same
        // list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    private boolean isCurrentItem(int position) {
        // The row must also be the list's current index.
        return isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives the service through a reference that may yield null; the connection
            // then counts as bound, with no player.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (audioService == null) return;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no list or an empty one gets this list without playing, starting
                // from 0 and without auto resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The player's own list is shown, with its current row and state.
                    playlist = servicePlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                }
                // A pending auto-play row plays now and is used up.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            updateSeekBar();
            // A player paused on this list makes the time blink again on return.
            if (isServicePlayingPlaylist() && audioService.isPaused()) titleBlinker.start();
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache is selected before this screen's own file is merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio199421_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
        }
    };

    /**
     * Mirrors the player's state, position, title and errors onto the controls, for this list
     * only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped, errors included.
            if (!isServicePlayingPlaylist()) return;
            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is an enum name, which valueOf turns into the matching
                // PlaybackState.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE"))) {
                    case Stopped:
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // A real title is blanked; a shown no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Preparing:
                        // The player's text replaces the title as soon as a track prepares.
                        setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // The current time blinks while paused.
                        setPlayPauseVisible(false);
                        titleBlinker.start();
                        break;
                    case Playing:
                        // Playing takes position, duration and title from the player.
                        updateSeekBar();
                        stopTitleBlink();
                        break;
                }
                // Each state change redraws the rows, which show the player's state.
                redrawRows();
            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the unit of the seek bar's maximum, which updateSeekBar
                    // sets to the player's duration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty one while stopped shows ""
                // when the title holds something other than no_track, else the text itself.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else {
                // The only action left is ERROR; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }
    /**
     * The rows show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status, download and delete broadcasts all just redraw the rows.
            redrawRows();
        }
    }
    /**
     * Takes a list that the manager loaded or expanded, with this screen's modes, and stops the
     * refresh progress; a list it could not load is expanded anew.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // With no usable saved list, it is built from the arrays again.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
                return;
            }
            if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // Only an expanding error ends the progress; other errors leave the list and the
                // progress as they are.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) hideRefreshAction();
                return;
            }
            // The remaining actions are PLAYLIST_LOADED and PLAYLIST_EXPANDED.
            boolean loaded = (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action);
            // Compared before the list is replaced: a player without a list, or with the list
            // shown until now, gets the new one.
            boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // The manager hands its list over through a static getter; null keeps the shown list.
            Playlist playlistLoaded = Audio199421_PlaylistManager.getPlaylist();
            if (playlistLoaded != null) {
                playlist = playlistLoaded;
                // The stored modes replace those saved with the list.
                playlist.repeatMode = getRepeatMode();
                playlist.playOrder = getPlaylistMode();
                mergeInto(playlist);
                refreshAdapter();
                updateModeIcons();
                // A loaded list is written back; an expanded one was already saved by the manager.
                if (loaded) savePlaylist();
                // Uses the comparison made before the swap, so a player that held the old list
                // gets the new one even when mergeInto found its list different.
                if (isSameList) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                updateSeekBar();
            }
            // Only an expansion ends the refresh progress here.
            if (!loaded) hideRefreshAction();
        }

        /**
         * Hands a new list to the player when it holds the same tracks or none, keeping its
         * current track current.
         */
        private void mergeInto(Playlist newPlaylist)
        {
            // Without a player there is nothing to hand over.
            if (audioService == null) return;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A player busy with another list keeps it.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    // The current track is looked up by item first, then by uri, since the new
                    // list may hold other objects for the same tracks.
                    int currentIndex = newPlaylist.indexOf(currentItem);
                    if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the player's state, so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button hands this list over and plays its current row, or row 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // Pause is sent whatever list the player holds.
            if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev || id == R.id.next) {
            // The player moves when it holds this list; else only the list's cursor does.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The cursor moves with MANUAL as the reason, and the rows show the new current
                // row.
                if (id == R.id.prev) playlist.previous(); else playlist.next(Playlist.AdvanceReason.MANUAL);
                redrawRows();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toast names the new state.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Until the menu exists, the progress is remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress; hideRefreshAction collapses
            // it.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The controls show the player's track when it holds this list, else the idle state. A drag
     * of the seek bar seeks.
     */
    private void updateSeekBar()
    {
        // Looked up on each call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // A player busy with another list, or no player, gives the idle controls.
        if (!isServicePlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            redrawRows();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The seek bar's range is the track's duration, in the same unit as the positions.
            seekBar.setMax(audioService.getDuration());
            // A title set since (an error message, say) stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // A negative position or duration counts as 0: a position of -1 before playback shows
            // "0:00".
            int position = Math.max(audioService.getPosition(), 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
            setTotalTime(TimeFormatter.format(Math.max(audioService.getDuration(), 0)));
        } else {
            seekBar.setProgress(0);
        }
        // Each call sets a new listener in place of the old one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek, and only on this list; setProgress calls from
                // broadcasts come with fromUser false.
                if (fromUser && isServicePlayingPlaylist()) {
                    audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The pause button shows while the player plays.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Playing shows the pause button, anything else the play button.
     */
    private void setPlayPauseVisible(boolean play) {
        // A player busy with another list never shows the pause button here: play true with
        // another list still gives the play button.
        play = play && isServicePlayingPlaylist();
        // Each button is looked up once and kept.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }
    private void updateShuffleIcon(Playlist.PlayOrder shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Primary colour when shuffle is on, secondary when off.
        shuffleButton.setColorFilter(shuffle == Playlist.PlayOrder.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        // The repeat-one icon marks ONE_TRACK and the plain repeat icon OFF and ALL_TRACKS; only
        // OFF is tinted secondary.
        repeatButton.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatButton.setColorFilter(repeat == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void requestStoragePermission(int eventType, int position) {
        // Stored first, since the answer may come later, through the confirm dialog or
        // onRequestPermissionsResult.
        pendingRequestCode = eventType;
        pendingRequestValue = position;
        // Already granted: the sound is set at once and nothing stays pending.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingRequestValue, getRingtoneType(pendingRequestCode));
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        // The request code is the group, so onRequestPermissionsResult can pick
                        // the sound type from it.
                        ActivityCompat.requestPermissions(Audio199421.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    } else {
                        clearPendingRequest();
                    }
                }
            });
        } else {
            // Without a rationale to show, the system request goes out at once with the group as
            // code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, eventType);
        }
    }
    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }
    /**
     * One listener serves both buttons; cancelling clears the pending request as "cancel" does.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPendingRequest();
            }
        }).create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than the three sound groups belong to the superclass.
        if (requestCode != GROUP_RINGTONE && requestCode != GROUP_NOTIFICATION_SOUND && requestCode != GROUP_ALARM_SOUND) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingRequestValue, getRingtoneType(requestCode));
        }
        // The pending request is cleared after every result.
        clearPendingRequest();
    }
    private void requestWriteSettings(int eventType, int position) {
        pendingRequestCode = eventType;
        pendingRequestValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // Opens this app's own page of the write-settings screen; the answer arrives
                    // in onActivityResult with code 50.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_ACTIVITY);
                } else {
                    clearPendingRequest();
                }
            }
        });
    }
    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M there is no per-app write-settings grant to check, so
        // writing counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    /**
     * Back from the settings screen, the storage permission is the next step if writing settings
     * is now allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_ACTIVITY) {
            // The user may come back without allowing it; the request is then dropped.
            if (canWriteSettings() && pendingRequestCode != -1) {
                requestStoragePermission(pendingRequestCode, pendingRequestValue);
            } else {
                clearPendingRequest();
            }
        }
        // The superclass gets every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a reported PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service also counts as telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static int getRingtoneType(int group) {
        // Group 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, and any other group TYPE_ALARM.
        return group == GROUP_RINGTONE ? RingtoneManager.TYPE_RINGTONE : group == GROUP_NOTIFICATION_SOUND ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }
    /**
     * SetRingtoneService copies the row's track and makes it the sound, unless the shared storage
     * is missing, the track is a live stream, or a ringtone is asked for without telephony.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        // The type name fills the error messages below.
        String typeName = getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem audioItem = playlist != null ? playlist.getItem(itemPosition) : null;
        // The checks run in this order, so a missing storage is reported before a missing row.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The service gets the item, the list's folder and the sound type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // When a fetch is running, cancelling dialog 3 stops it, forgets the pending item and
            // removes the dialog, so the next showDialog creates it anew.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // onPrepareDialog fills this view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Dialog 2 is created once and kept; onPrepareDialog fills it again on each show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both end the shown state, so onPrepareDialog and a recreation
                    // stop treating it as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the track info fields, an empty one hidden. Dialog 3 starts the fetch for the
     * pending item: a stream's server figures, the tags of an asset or a file. Its result comes
     * to Audio199421PlaylistCallback or Audio199421TrackInfoCallback; Audio199421TrackInfoFallback
     * stands in when an asset cannot be opened, Audio199421ErrorToast when there is no item (after a
     * rotation, say).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each optional line hides itself when its text is empty.
            showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so that it scrolls once the dialog has laid out its text.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // The item is read once, so the fetch and the fallback keep it even if pendingItem
            // changes.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no item, the error runnable is posted rather than run, so it acts after the
                // dialog has been shown.
                uiHandler.post(new Audio199421ErrorToast(this));
                return;
            }
            // Live streams ask the stream's server instead of reading tags.
            if (item.type.isLiveStream()) {
                // A stream whose page failed before gets its title and description at once.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, StreamInfo.empty());
                } else {
                    // The task is stored so that cancelling dialog 3 can stop it.
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio199421PlaylistCallback(this, item));
                    metadataTask = fetchTask;
                    fetchTask.execute(item.uri);
                }
                return;
            }
            // Assets and files report to the same listener.
            TrackInfoListener listener = new Audio199421TrackInfoCallback(this, item);
            if (item.isAsset()) {
                String path = item.uri;
                // Asset paths are relative to the list's folder when it has one: folder "sounds"
                // and uri "a.mp3" give "sounds/a.mp3".
                if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) path = playlist.folder + "/" + path;
                try {
                    // openFd throws an IOException when the asset cannot be opened as a
                    // descriptor.
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    assetTask.execute(afd);
                } catch (IOException e) {
                    // On failure nothing stays pending, and the fallback shows the item's title
                    // and description alone, posted like the error toast.
                    metadataTask = null;
                    pendingItem = null;
                    uiHandler.post(new Audio199421TrackInfoFallback(this, item));
                }
            } else {
                // Any other track is read as a file from its uri.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }
    private void showTrackInfoLine(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
    }

    /**
     * A stream's track info (Audio199421PlaylistCallback): its title with the song on the air, and the
     * server's figures; with no figures, the title alone. Posted, as results of other tasks may
     * come from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // These run at once on the caller's thread: the finished task and the pending item are
        // forgotten before the result is posted.
        clearTrackInfo();
        prepareTrackInfoDialog();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing dialog 3 closes the progress and drops it, so the next fetch creates it
                // anew.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // StreamInfo.empty() is compared by identity; that object or null gives the title
                // alone, with no server figures.
                if (info != null && info != StreamInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    // Example: title "Radio" with song "Tune" gives "Radio", two line separators,
                    // then "Tune"; an empty song title leaves "Radio".
                    if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    // A nonzero status reads online and 0 offline; current and unique listeners,
                    // peak, maximum and bitrate follow, one per line.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Streams have no tags, so these lines stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                // Set before showDialog, since onPrepareDialog fills dialog 2 only while it is
                // true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }
    void clearTrackInfo() {
        // Package-private for the callback classes; the finished task no longer needs cancelling.
        metadataTask = null;
    }
    /**
     * A new track info starts at its top.
     */
    void updateTrackInfoViews() {
        // Package-private, for the callback classes.
        trackInfoScrollY = 0;
    }
    void prepareTrackInfoDialog() {
        // The item is done, so a later dialog 3 does not fetch it again.
        pendingItem = null;
    }

    private void showToast(String text) {
        // Null or empty text shows no toast, as with the menu's mode changes.
        if (text == null || text.length() == 0) return;
        // One toast, so that quick taps replace its text.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // setText on the reused toast replaces the text already shown.
        toast.setText(text);
        toast.show();
    }
    /**
     * "Listening to" the title, with album, artist and year when the track has them, and the link
     * of a remote track; the link alone without a title.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Without a title the uri stands in, with no details.
        String title = audioItem.uri;
        if (audioItem.title != null && audioItem.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            // The order is album, artist, year: title "Song", album "Best", no artist and year
            // "1999" give "Song (Best, 1999)".
            for (String detail : new String[] { audioItem.album, audioItem.artist, audioItem.year }) {
                if (detail != null && detail.length() > 0) details.append(details.length() > 0 ? ", " : "").append(detail);
            }
            title = audioItem.title + (details.length() > 0 ? " (" + details + ")" : "");
            // A remote track adds its uri after the details.
            if (audioItem.isRemote()) title += " " + audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }
    private void setTotalTime(String time) {
        // Looked up once and kept.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        totalTimeView.setText(time);
    }
    private void setCurrentTime(String time) {
        // Looked up once and kept; the blink runnable uses the same view.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        currentTimeView.setText(time);
    }
    /**
     * The text is kept even without a view, for the saved state and the no-track checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // Looked up again after onStop or playTrackAt set it to null.
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Each tick flips the current time view between visible and invisible; it starts on pause and
     * stops through stopTitleBlink and onDestroy.
     */
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            // INVISIBLE keeps the view's space, so the layout does not shift while it blinks.
            currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
            titleBlinkState = !titleBlinkState;
        }
    });
    private void stopTitleBlink() {
        titleBlinker.stop();
        // The last tick may have left the view invisible, so it is shown again.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }
}
