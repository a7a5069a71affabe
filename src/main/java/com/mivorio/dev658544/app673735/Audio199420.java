/*
 * Drives an audio playlist screen: it builds or loads a playlist, hands it to a bound player
 * service, and mirrors that service's state in a seek bar, time labels, play and pause buttons and
 * shuffle and repeat indicators. Playlists come either straight from resource arrays or from a
 * playlist manager service that loads, expands and saves a JSON file and answers through local
 * broadcasts. onStart binds the player and cache services and registers receivers, and onStop
 * reverses that, so the code that uses a service must cope with audioService or audioCacheService
 * being null. Context menu items set ringtones after permission checks, share, manage cached
 * downloads or show track details in dialogs.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and is passed to PlaylistAdapter
 * both as the row tap listener and as the context menu listener, so row taps arrive in
 * onItemClicked and menu building in populateContextMenu.
 */
public class Audio199420 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppConfig, and the share paths use it to build the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onPrepareDialog reapplies it in a posted runnable, and showTrackInfo resets
     * it to 0 so new details open at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections; onPrepareDialog shows a section only when its
     * string is non-null and non-empty, so an empty string hides the heading, divider line and
     * text together.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private static boolean firstLaunch = true;
    /**
     * Together with pendingRequestValue this carries the requested sound type (one of the
     * REQUEST_STORAGE_PERMISSION_* codes) and the playlist position across the write-settings and
     * storage-permission round trips; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Read again from PodcastPreferences on every onStart, so a preference change takes effect
     * after the screen returns to the foreground.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so quick repeated shuffle or repeat messages update
     * one toast rather than queueing several.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It survives rotation through the saved state, and several
     * paths compare it with the no_track string to decide whether to keep or blank the title.
     */
    private String statusText;
    /**
     * Replaced by applyThemeColors once the toolbar theme or the toolbar swatch supplies a color;
     * it tints play, pause, previous and next, the time labels, the title and active shuffle or
     * repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from
     * primaryColor and copies primaryColor when no toolbar theme is set.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls bar, set only when onToolbarSwatchReady receives a title
     * color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Item whose details are being fetched for the progress dialog. It is saved under
     * "GettingTrackInfo", so a rotation during the fetch restarts it in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * When a live stream's uri equals this value, isNewMetadataUrl returns false and the dialog
     * opens with empty stream info instead of fetching. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true,
     * because a connection still in progress is registered too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Same binding guards as serviceBound and serviceBinding, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Gates for the ringtone, notification, alarm and share context menu entries and the share
     * toolbar action; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheService audioCacheService;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleBlinkState = false;
    /**
     * Each receiver field holds the registered instance; onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts stay inside the app process, so these receivers hear only the app's own
     * services.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread, which the dialog callbacks rely on.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Started when the cache service connects and cancelled in onStop; while it runs it reads the
     * activity's playlist and services from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist the manager must expand. In that case
     * onCreate, onRestart and onStop load, expand and save it through the manager instead of
     * building it locally.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both a playlist and the player service are
     * available; refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of refreshAdapter
     * or onServiceConnected first sees both a playlist and the service consumes it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed;
     * showRefreshAction falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was requested before the menu existed; onCreateOptionsMenu
     * applies it once the item is found. Saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it. Saved,
     * so the dialog content is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so index and order then stay shared.
     */
    private Playlist playlist;
    private CacheRequest playlistLoader;
    // [START views]
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * trackTitleView and seekBar are nulled in onStop, and trackTitleView also in playTrackAt, so
     * the next setTrackTitle or updateSeekBar looks them up again; updateSeekBar also treats a
     * null trackTitleView as a reason to overwrite the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     */
    private View trackInfoView;
    // [END views]
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from a string array resource each time this is called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio199420_activity_title);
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
        // Inflates the layout that holds the recycler view, the ad container and the stub for the
        // music controls.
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
     * Empty and without a call to super, so any user-leave handling in the base activity does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up views, restores saved state, then either builds the playlist at once or asks the
     * playlist manager for it; the service binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers every receiver on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio199420_activity_title);
		// [START MUSIC CONTROLS]
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated into the stub so the play, pause and other buttons
            // exist before the lookups below.
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are lazily filled; setPlayPauseVisible repeats the same lookup if they are
        // still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // [END MUSIC CONTROLS]

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not change the recycler view's own size, so it can skip a full
        // re-measure on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the field survives as long as this instance does.
        if (appNameResId == -1)
        {
            appNameResId = AppConfig.getAppNameResId(this);
        }
        // Becomes true when the dialog was showing or a fetch was underway, which makes the
        // playlist load below accept any cached age (limit 0) rather than 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was interrupted by rotation counts as restoring track info, even if the
            // dialog itself was not yet shown.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // [START handle extras]
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit track index from the extra triggers auto-play here.
        autoPlayPending = false;

        // Get a playlist and start playing a track?
        if (!Audio199420_PlaylistManager.isLoadingOrExpanding(this))
        {
            // No manager -- use default assets
            // If we have an expandable playlist, force refresh
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199420_track_types, R.array.Audio199420_track_files);
            // An expandable playlist is requested from the manager and arrives later through
            // PlaylistManagerReceiver; a plain one is built synchronously.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, a one-day maximum age for the saved playlist
                // file; it goes to the manager as MAX_AGE_MILLISECS.
                long timeLimit = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 3600 * 1000L;
                loadPlaylist(timeLimit);
            }
            else
            {
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and track types, under a fixed id so isSamePlaylist can match it
                // against the service's list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio199420/playlist_11";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio199420_track_files, R.array.Audio199420_track_titles, R.array.Audio199420_track_descriptions, R.array.Audio199420_track_types);
                // Play order and repeat mode come from the saved player preferences, so the built
                // list starts in the user's last chosen modes.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playOrder = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // Check which type of playlist
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio199420_track_types, R.array.Audio199420_track_files);
            // If the manager is expanding, the refresh spinner is requested now; PLAYLIST_EXPANDED
            // or ERROR_EXPANDING hides it.
            if (Audio199420_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // [END handle extras]

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // [START initialize and load ads]
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, layout);
        // [END initialize and load ads]

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation.
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the control buttons and time labels. With -1 it reads the primary color from the
     * toolbar theme; otherwise it uses the given color. Indicator tints set here are overridden by
     * updateShuffleIcon and updateRepeatIcon when modes change.
     */
    private void applyThemeColors(int newPrimaryColor)
    {
        // When the theme has no toolbar style (id 0), primaryColor keeps its previous value.
        if (newPrimaryColor == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        // Secondary starts equal to primary and is then derived from the themed toolbar context
        // when a toolbar style exists.
        secondaryColor = primaryColor;
        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
        }

        // Play, pause, previous, next, title and both time labels use the primary color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the secondary color, the inactive look.
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Called with colors from the toolbar swatch; the primaryColor parameter hides the field of
     * the same name.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
        // -1 means no title color, and the controls background is left unchanged.
        if (titleColor != -1) {
            controlsBackgroundColor = titleColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(controlsBackgroundColor);
        }
        // Passing -1 here falls back to the toolbar theme's color.
        applyThemeColors(primaryColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Binds the player and cache services and registers the four local receivers, all of which
     * onStop undoes. A null receiver field means not registered, so repeated starts register once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshed before binding, so the service start uses the current preference.
        playerType = PodcastPreferences.getPlayerType(this);
        // The flags prevent a second bind when onStart runs again before onStop, or while the
        // first bind is still connecting.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and a player type of 0 go with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound independently of the player; its connection callback starts the cache sync task.
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver handles them.
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Results from the ringtone service.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Results of manager load, save and expand requests; PlaylistManagerReceiver handles
            // them.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            // Cache status, download and delete broadcasts; each one only redraws the list rows.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // The player binding is asynchronous, so audioService is usually still null here and this
        // shows the no-track state until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Runs when the activity comes back from being stopped, before onStart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded here. A manager status of EXPANDED expands
        // again; SAVED reloads the file if it is under one day (86,400,000 ms) old; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio199420_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((long) (24 * 3600 * 1000));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and the playlist's state and index while the views still
        // exist.
        saveListState();
        // Cleared after each pause.
        retainingInstance = false;
    }

    /**
     * Reloads the content ad when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio199420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling here stops the background loop at its next isCancelled check, and
        // onPostExecute is then not called.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even if the connection never finished, since bindService had already registered
        // it.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Stops the blinking time label; stopTitleBlink is not used here, so visibility is left as
        // the last tick set it.
        if (titleBlinker != null) titleBlinker.stop();
        // Collapses the refresh progress and clears the pending flag.
        hideRefreshAction();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel pending metadata fetch
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // After this, any late callback that checks audioService sees null.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Flags that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI metadata state
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // UI metadata state is restored in onCreate
    }

    // [START methods]

    // Runs the playlist manager to expand (refresh) the playlist
    private void expandPlaylist()
    {
        // Uses the application context so the service start does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199420_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199420/playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager gets a playlist with id, load mode, modes and owner but no tracks; the track
        // arrays travel as resource ids in the extras and the manager fills it.
        Audio199420_PlaylistManager.setPlaylist(expander.build());
        // The four extras are parallel resource arrays of files, titles, descriptions and types.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199420_track_files);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199420_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199420_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199420_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199420_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshAction();
    }

    // Called when a new playlist is available
    private void refreshAdapter() {
        // Before onCreate has found the recycler view there is nothing to update.
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199420));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolls to the first-visible index saved by saveListState.
        restoreListPosition();
        // Auto-play needs both a playlist and the player; without them the request is kept for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;
        // An explicit track plays only if the service is stopped, or paused on a different
        // playlist. Example: service paused on this same list and autoPlayTrack 2, so nothing
        // starts, yet autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Cleared after either branch so auto-play happens at most once.
        autoPlayPending = false;
    }

    // [START context menu]
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // An invalid index gives an empty menu. Each entry uses the row position as its item id
        // and the action as its group, which is how onContextItemSelected decodes it.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        // Track info is offered only for a real item; a null item still gets the sound and share
        // entries with a generic header.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; hasTelephony also counts a missing TelephonyManager as
        // having one.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in populateContextMenu; -1 means an item this screen
        // did not add, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        // The group id selects the action; any group not listed goes to the base class.
        switch (groupId) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // showDialog runs onPrepareDialog, which reads pendingItem and starts the
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound entries need two grants in order: system write-settings first, then
                    // storage. Without write-settings, requestWriteSettings sends the user to the
                    // system page and onActivityResult resumes at the storage step with the stored
                    // type and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    // Stays null when no item is found, so no share chooser starts after the error
                    // toast.
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // getNowPlayingText returns "" when the item has neither title nor
                            // uri, and then the app name text is shared instead.
                            if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Downloads the track and then plays it: a PendingIntent for the player's PLAY action,
            // with index, playlist id and a nested load intent, is handed to the cache service to
            // fire after the download. Live streams are skipped.
            case GROUP_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so Android does not match it to an earlier one built from an equal
                            // intent and reuse that one's extras.
                            int actionRequestCode = RequestCodes.next();
                            Playlist playlistToSave = playlist;
                            String fileTitle = audioItem.title;
                            // The play intent carries enough for the service to load this playlist
                            // from its JSON file if it no longer holds it.
                            Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                            if (playlistToSave != null) playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", playlistToSave.id);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199420_PlaylistManager.getActionPrefix());
                            if (fileTitle != null && !fileTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", fileTitle);
                            Intent playlistLoadIntent = Audio199420_PlaylistManager.createLoadIntent(this, "Audio199420_playlist.json");
                            // The nested load intent lets the player service ask the playlist
                            // manager to reload the saved file.
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent actionIntent = PendingIntent.getService(this, actionRequestCode, playIntent, 0);
                            if (actionIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action goes through startService with the same uri, the autoplay
                                // flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, actionIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", actionIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download with autoplay off; live streams are skipped.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Direct call when bound, otherwise a DOWNLOAD start with AUTOPLAY
                            // false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case GROUP_PLAY:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_ONLY:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop apply only when the service holds this playlist and this row is
                // its current item, so pausing a different row does nothing.
                if (audioService != null && isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                if (audioService != null && isCurrentItem(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_RESTART:
                // Rewinds: the current track seeks to 0 and its stored cache progress is zeroed;
                // any other row only gets its stored progress zeroed. If the row is not current
                // and the cache service is unbound, nothing changes and the rows are not redrawn.
                if (audioService != null && playlist != null) {
                    boolean startUpdater = false;
                    // startPosition 0 and auto-resume off keep the service from jumping back to a
                    // remembered position.
                    if (isCurrentItem(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        startUpdater = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        startUpdater = true;
                    }
                    // Redraws every row so the reset progress appears.
                    if (startUpdater) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service or, when unbound,
                        // through a DELETE service start.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which decides whether the selection is
                // consumed.
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when its checks made
        // it do nothing.
        return true;
    }
    // [END context menu]

    // [START item click]
    @Override
    public final void onItemClicked(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    // [END item click]

    // [START play track]
    private void playTrackAt(int position)
    {
        // Moves the activity playlist's current index first, so the play intent and the list
        // agree.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the position must be valid for the adapter's list;
        // without an item or a service nothing plays.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Start playing track
        if (audioItem != null && audioService != null) {

            // The service gets this playlist before the play intent, so the index in the intent
            // refers to it; start position 0 and auto-resume off begin the track from its start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The action and class come from the bound service instance, so the intent targets
            // that same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
            startService(intent);

            // Refresh the controls, possibly binding to the service
            trackTitleView = null;
            // If the service is not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    // [END play track]

    // [START save list position]
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file for player modes, separate from getPreferences, which this
        // class uses for the list scroll position and track index.
        return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then persists its
     * enum name so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // commit writes synchronously, so the next getRepeatMode read already sees the new value.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // The toast shows only for a non-empty message; the options menu passes null for
                // no toast.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    /**
     * Sets play order on both the activity playlist and the service playlist; SHUFFLE shuffles the
     * activity list first.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode, String toast) {
        if (playlist != null) {
            playlist.playOrder = playlistMode;
            // Switching to SEQUENTIAL only changes the order flag here.
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different Playlist instance or the same one (onServiceConnected
        // can make them one object).
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) {
                // The service list is reshuffled only when there is no activity playlist or
                // hasSameOrder reports a different order, so a list already in the new shuffled
                // order is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    /**
     * The saved preference wins. loadRepeatModePref returns OFF when the key is absent, so the
     * playlist and service fallbacks run only if getSharedPreferences returned null. Example: no
     * key stored and a playlist set to ALL_TRACKS still gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: a missing key yields SEQUENTIAL from loadPlaylistModePref, and
     * the fallbacks apply only if the preferences object is null.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playlistMode = loadPlaylistModePref();
        if (playlistMode == null) {
            if (playlist != null) playlistMode = playlist.playOrder;
            else if (audioService != null) playlistMode = audioService.getPlayOrder();
            else playlistMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playlistMode;
    }
    /**
     * Reads the enum name stored by setRepeatMode, defaulting to OFF's name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPlayerPreferences();
        // Unknown stored names make valueOf throw rather than return null.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.PlayOrder loadPlaylistModePref() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }
    /**
     * Scrolls back to the saved first-visible row, default 0.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity class.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        // Returns -1 when no row is fully visible, for example with an empty list.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 becomes 0 so restoreListPosition scrolls to the top.
        if (listIndex == -1) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The enum name and the index are written but not read back anywhere in this
                    // class.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    // [END save list position]

    // [START options menu]
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Items to remove if disabled
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Done again with the icon set inside the nested check.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only when needRefreshAction is set and stores it so
        // showRefreshAction can expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else
        {
            // Clearing the field makes later showRefreshAction calls only set the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                // Every order other than SEQUENTIAL checks the "shuffle on" entry.
                Playlist.PlayOrder mode = getPlaylistMode();
                switch (mode) {
                    case SEQUENTIAL:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu subMenu = item2.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                // ONE_TRACK and ALL_TRACKS have their own entries; every other mode checks "repeat
                // off".
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions for modes, stop, refresh and share; anything not consumed here goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for the shuffle entries, so after the mode is applied the base class also
        // receives those items.
        boolean handled = false;
        String toast = "";

        // Handle preference & player options
        switch (item.getItemId())
        {
            // No toast is passed from the menu; the indicator button path passes one.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu need a playlist; without one nothing changes and the
            // item falls through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Stop goes straight to the service, with no check that it holds this playlist.
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Saves the scroll position first, since the expanded list replaces the adapter's
            // contents.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Builds the share text in order: the service's now-playing text, or the playlist's
            // current item text; then the remote uri of the service's item; then an app name
            // fallback.
            case R.id.share:
                toast = "";
                String artist;
                AudioItem audioItem = null;
                // With a loaded track, the service text is used unless it is empty or equals the
                // no_track string, and it is wrapped with listening_to.
                if (audioService != null && audioService.hasTrack()) {
                    artist = audioService.getNowPlayingText();
                    if (artist != null && artist.length() > 0 && !artist.equals(getString(R.string.no_track))) toast = (getString(R.string.listening_to, artist));
                    audioItem = audioService.getCurrentItem();
                } else {
                    // Without a service track, the playlist's current item supplies the text, if
                    // its current index is not -1.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        toast = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Only the service's item can add its uri here; the playlist path gets it from
                // getNowPlayingText.
                if (audioItem != null && audioItem.isRemote()) {
                    if (toast.length() > 0) toast = (toast + " ");
                    toast = (toast + audioItem.uri);
                }
                // Example: no service track and no current index, so the text becomes listening_to
                // with the app name.
                if (toast.length() == 0) toast = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toast);
                startActivity(intent);
                return true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
    // [END options menu]

    // [START checks]
    private boolean isServicePlayingPlaylist() {
        // True when the player is bound and its playlist is the same list as ours by
        // isSamePlaylist; playback state is not checked.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * True only when the service holds our list and the given position is our playlist's current
     * index.
     */
    private boolean isCurrentItem(int position) { return isServicePlayingPlaylist() && playlist.isCurrentIndex(position); }
    // [END checks]

    // [START connections]
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Map the service into something we can use
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here the service state can drive the controls.
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons against the now-known service.
            updateSeekBar();
            // A service paused on our list starts the blinking time label.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // If we have our own playlist, tell the service to use it
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist takes ours; a different non-empty one is
                // left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Here the service has nothing to play, so ours is handed over with start position
                // 0 and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Maintain the current track position if possible
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and shuffle
                        // order, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Assumes the recycler view exists, which onCreate guarantees before
                        // onStart binds.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Start playing a track?
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed even when no playlist exists yet.
            updateModeIcons();
        }

        // Called when the service's process goes away unexpectedly; not called by unbindService.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service, merges this screen's cache file and then starts reconciling
     * the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Map the service into something we can use
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The service is used at once; nothing here checks the reference for null.
            cacheServiceBound = true;
            // Selects the shared cache file and then merges this screen's own file into it, before
            // the sync task reads cache states.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio199420_cache.dat");
            // The task reads playlist and service fields from the activity it is given.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199420.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the loader field; audioCacheService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    // [END connections]

    // [START service receiver]
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every player broadcast is dropped unless the service holds our playlist, so another
         * list's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) return;
            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // Example: the title shows a track name, so it is blanked to "" on stop;
                        // if it shows no_track, it is left as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress; the seek bar is only touched if it is already cached.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    // Playing refreshes the whole bar, which also schedules the progress updater
                    // while the service plays.
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each row can show its play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            // Position updates apply only while the seek bar is cached; after onStop it is null
            // and they are skipped.
            if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and the title already shows something other than no_track.
            if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action reaches the body; it shows the error message as the title, and
            // a null message leaves the title unchanged.
            if (!"com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }
    /**
     * Any cache status, download or delete broadcast redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Handles the manager's results: a loaded or expanded list replaces ours and is merged into
     * the player, a missing file triggers an expand, and errors settle the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Invoked when the BroadcastReceiver receives an Intent broadcast.
         *
         * @param context
         *     The Context in which the receiver is running.
         * @param intent
         *     The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before our playlist is replaced: true when the service has no playlist
                // or its playlist matches the old one.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the saved preferences and are applied to the incoming list, so a
                // reload does not reset the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playlistMode = getPlaylistMode();
                Playlist playlistLoaded = Audio199420_PlaylistManager.getPlaylist();
                // A null manager playlist leaves everything unchanged.
                if (playlistLoaded != null)
                {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    // Runs after the field is replaced, so inside mergeInto the fields playlist
                    // and expandedPlaylist are the same object.
                    mergeInto(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    // When the service held the old list or none, it is given the new list even if
                    // mergeInto returned early.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list starts the blinking time label, as in
                    // onServiceConnected.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
                return;
            }
            // No usable saved file, so the list is built by expanding instead; its answer comes
            // back as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, without saving because the expand request asked the
            // manager to save, and the refresh spinner is hidden even when no list came back.
            if ("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playlistMode = getPlaylistMode();
                Playlist playlistLoaded = Audio199420_PlaylistManager.getPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    mergeInto(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Same handover rule as for a loaded list.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived.
                hideRefreshAction();
                return;
            }
            // A completed save needs no UI change.
            if ("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText hides the field, so an error never changes the title.
                String statusText = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expand failure hides the spinner; load and save errors change
                        // nothing.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
        // [START merge playlists]
        // Merge an expanded playlist into the audio service's current playlist, or completely.
        private void mergeInto(Playlist expandedPlaylist)
        {
            // Without a service or a list there is nothing to merge.
            if (audioService == null || expandedPlaylist == null) return;
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is simply set on the service below.
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service list matches, only the playback state is copied before the
                // handover. When it does not match and is a different playlist by isSamePlaylist,
                // the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(expandedPlaylist)) {
                        return;
                    }
                    // Same playlist after expanding; find the service's current track in the new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at its current item, the current item
                    // is looked up in the new list by item and then by uri. Example: index -1 and
                    // the current item is at position 4 of the new list, so 4 becomes current; not
                    // found gives -1, which is not applied.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // A match by item fails when the expansion rebuilt the entries, so the
                            // uri lookup is the fallback.
                            currentIndex = expandedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = expandedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Keep the current track current
                    if (expandedPlaylist.isValidIndex(currentIndex)) expandedPlaylist.setCurrentIndex(currentIndex);
                }
                // Carries the service's playback state into the new list so rows and autoplay
                // logic see it.
                expandedPlaylist.playbackState = audioService.getState();
            }
            // Set the playlist!
            audioService.setPlaylist(expandedPlaylist);
            // 0 avoids seeking to a remembered position after the swap.
            audioService.startPosition = 0;
        }
        // [END merge playlists]
    }
    // [END service receiver]

    private void updateModeIcons() {
        // Updates both indicators from the saved modes.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Whether the cache service has a stored file for this name
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the path
        // comes from the cache service and is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // [START player controls]
    @Override
    public void onClick(View view)
    {
        // Handles the control bar buttons by view id; a null view is ignored.
        if (view == null) return;
        int id = view.getId();
        // Play hands our playlist to the service and starts the current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index as is, without checking it.
                intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds our list it moves tracks; otherwise only our playlist's
            // pointer moves and rows redraw without playing.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Example: the service plays another list and ours is at index 3, so previous sets
            // ours to 2 and nothing plays.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same rule as previous, using the service's next action or playlist.next with a
            // MANUAL reason.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Without a service list, only our pointer moves.
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        // Expanding clears the pending flag because the request has been met.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the item if it exists and always clears the pending flag, so a later menu creation
     * does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    // [END player controls]

    // [START seek bar handling]
    private void updateSeekBar()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service or with the service on another list, the bar is disabled, times
            // reset to 0:00, the title shows no_track and rows redraw.
            if (audioService == null || !isServicePlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                // The bar is enabled once the service holds our list, even before it has a track.
                seekBar.setEnabled(true);
                // With a track, the seek bar's range is the track duration, in the same units as
                // the position it receives.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The existing title is kept when a title view is cached and the status is not
                    // no_track; otherwise the service's now-playing text is shown.
                    if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Uses previous status text
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown; the total shows 0:00.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules the first progress tick one second later; progressUpdater
                    // reschedules itself while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; it reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // User drags seek only while the service holds our list, but the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The playlist manager is a service started with an explicit action and class.
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.action.LOAD", null, this, Audio199420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199420_playlist.json");
        // 0 is passed when restoring track info; the other callers pass 86,400,000 ms, one day.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * Hands the current playlist to the manager and asks it to write the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.action.SAVE", null, this, Audio199420_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199420_playlist.json");
        // Must precede startService, since the manager reads the playlist from this static slot.
        Audio199420_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ticks every second while the service plays, moving the seek bar and current time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // After onStop the seek bar is null, and the chain ends here.
            if (audioService == null || seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // ProgressBar clamps progress to its range, so -1 shows as 0.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Rescheduled only while playing, so pausing or stopping ends the chain.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    // [END seek bar handling]

    // [START audio playback]
    private void setPlayPauseVisible(boolean play) {
        // The parameter means playing: pause is then shown and play hidden. It is forced false
        // when the service does not hold our list, so another list's playback shows the play
        // button.
        play = play && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Example: playing our list gives play GONE and pause VISIBLE; otherwise the reverse.
            if (play) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Sets the shuffle indicator icon and tint for the given order.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffle) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        // SEQUENTIAL and any other value reset the icon and use the inactive tint.
        switch (shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only switches to the active tint.
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Picks the repeat-one or repeat drawable and the tint for the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;
        switch (repeat) {
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // The second setColorFilter call replaces the first, so the icon ends tinted with
            // primaryColor.
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Records the sound type and position, then either asks for storage access or, when it is
     * already granted, sets the sound at once.
     */
    private void requestStoragePermission(final int eventType, final int position) {
        pendingRequestCode = eventType;
        pendingRequestValue = position;
        // Without the permission, a rationale dialog comes first when Android says one should be
        // shown; its OK button asks for the permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog message comes from a string resource.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio199420.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                // Dismissing the dialog without a button also clears the pending values through
                // cancelListener.
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, eventType);
            }
        } else {
            // Already granted: the stored type picks the ringtone manager type, then the pending
            // values are cleared.
            switch (pendingRequestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared even when the code matched no case.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the button constant; dismissing
     * without a button runs cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Each request code 1 to 3 maps to one ringtone manager type; a grant sets the sound for the
     * stored position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                // An empty grantResults array, as on an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Stores the request and asks the user to allow system settings changes; the answer returns
     * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS_ACTIVITY.
     */
    private void requestWriteSettings(final int eventType, final int position) {
        pendingRequestCode = eventType;
        pendingRequestValue = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this app permission to
                        // change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the page for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        // The request code routes the return to onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_ACTIVITY);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }
    /**
     * Reports whether the app may change system settings, which setting a default sound needs.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        // Before Android 6.0 (API 23) this permission is granted at install, so the result is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    // [START dialogs]
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Shared by the pending-request fields and the permission request codes; 1 to 3 map to
     * ringtone, notification and alarm.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_ACTIVITY = 50;
    /**
     * Context menu group ids: populateContextMenu adds groups 1 to 4 and 6, and
     * onContextItemSelected dispatches on all of them.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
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
     * Called before each showing of a managed dialog: fills the track info view, or for the
     * progress dialog starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // An empty title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section below shows heading, line and text when its string is non-empty and
            // hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            // Shoutcast text
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scroll to the saved position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll offset is restored only inside the description branch, so a
                    // track without a description keeps the default scroll.
                    if (scrollView != null)
                    {
                        // Posted so scrollTo runs after the dialog's layout, when the content
                        // height is known.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // There is no item to fetch, for example after a restore without "GettingTrackInfo".
            // Removal and toast are posted to run after the current show call has finished.
            final AudioItem item = pendingItem;
            // Uses pendingItem as set by the context menu or restored from saved state.
            if (item == null) {
                if (uiHandler != null) uiHandler.post(new TrackInfoErrorRunnable(this));
                return;
            }
            // Live streams fetch stream metadata from their uri unless that uri equals
            // lastBadHtml, in which case the dialog shows empty stream info.
            if (item.type.isLiveStream()) {          // Special-case shoutcast checker
                // isNewMetadataUrl also returns false for a null uri, so that path opens without a
                // fetch.
                if (isNewMetadataUrl(item.uri)) {
                    this.pendingItem = item;
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoDownloadCallback(this, item));
                    metadataTask = fetchTask;
                    fetchTask.execute(new String[] { item.uri });
                } else {
                    // showTrackInfo posts the dialog swap to the UI handler, so it runs after this
                    // prepare call returns.
                    showTrackInfo(item, StreamInfo.empty());
                }
                return;
            }
            // Other items get their tags read either from a packaged asset or from a file path.
            this.pendingItem = item;
            TrackInfoListener callback = new TrackInfoReadyListener(this, item);
            // Assets are read through a file descriptor. openFd throws for assets stored
            // compressed in the package, and that failure shows only the title and description.
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                metadataTask = assetTask;
                try {
                    AssetManager assets = getAssets();
                    String path = item.uri;
                    // A non-empty playlist folder is prefixed to the asset path.
                    if (playlist != null && (playlist.folder != null && !"".equals(playlist.folder)))
                        path = playlist.folder + "/" + path;
                    // openFd needs an uncompressed asset, as the comment above says.
                    AssetFileDescriptor afd = assets.openFd(path);
                    assetTask.execute(new AssetFileDescriptor[] { afd });
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    // The error clears the fetch state at once and posts the fallback that shows
                    // title and description only.
                    if (uiHandler != null) uiHandler.post(new TrackInfoEmptyRunnable(this, item));
                }
            } else {                    // Must be a file!
                // Any item that is not an asset is read as a file path.
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                metadataTask = fileTask;
                fileTask.execute(new String[] { item.uri });
            }
        }
    }
    /**
     * Builds the two managed dialogs once; Android reuses them until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds and prepares it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Only done when a task existed; without a task the cancelled dialog
                            // stays cached.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // A new view is inflated on each creation, and the field then points at it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and back both clear the flag, so rotation does not rebuild the closed
                        // dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                // AlertDialog from the support library, styled by the app theme.
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Stream metadata callback
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Fetch state is cleared at once on the caller's thread; the view work is posted to the UI
        // handler.
        metadataTask = null;
        pendingItem = null;
        // The handler was created on the main thread, so the posted code can touch dialogs.
        if (uiHandler != null) uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removing instead of dismissing drops the cached progress dialog, so the next
                // request runs onPrepareDialog again.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                // Without stream info, only the item title shows and the stream section is
                // blanked.
                if (info == null || info == StreamInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // Song title lines are joined with the platform line separator.
                    String separator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                    {
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status reads as online, zero as offline.
                    int onlineText = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    // Five lines: status, current and unique listeners, peak, maximum and bitrate,
                    // each formatted from a string resource.
                    trackInfoShoutcast =
                            getString(onlineText) + separator +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Artist, album and year stay empty for stream info, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog runs onPrepareDialog, which copies the fields into the view.
                showDialog(DIALOG_TRACK_INFO);
                isNewMetadataUrl(item.uri);
            }
        });
    }
    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Clears the running fetch reference without cancelling it.
     */
    void clearTrackInfo() {
        metadataTask = null;
    }
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }
	// [END dialogs]

    // [START activity result]
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings page: if allowed, the storage step runs with the
        // stored type and position; if not, the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_ACTIVITY) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled or cleared request does nothing.
                if (pendingRequestCode != -1 && pendingRequestValue != -1) requestStoragePermission(pendingRequestCode, pendingRequestValue);
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }
    // [END activity result]

    // [START ringtone helpers]
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and phone capability for the ringtone type. Each failure shows its own toast;
     * success starts SetRingtoneService.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An invalid index is treated like a missing item.
                AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams cannot become sounds, and the message names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder for resolving asset
                        // paths, and the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
        }
    }
    /**
     * Maps a ringtone manager type to its display name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            // Any type other than ringtone, notification or alarm throws.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * True only when external storage state is MEDIA_MOUNTED, that is, readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    // [END ringtone helpers]

    // [START set text helpers]
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() < 1) return;
        // The toast is created once and reused with new text.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null) return;
        toast.setText(text);
        toast.show();
    }
    /**
     * Builds the "listening to" text: title, then album, artist and year in parentheses, then the
     * uri for remote items. Returns "" when the item is null or has neither title nor uri.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Each part counts only when non-null and non-empty.
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                title = audioItem.title;
                // Example: title "Song", artist "Band", no album or year gives "Song (Band)"; with
                // an album "A" as well it gives "Song (A, Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += audioItem.album;
                        if (hasArtist) title += ", " + audioItem.artist;
                        if (hasYear) title += ", " + audioItem.year;
                    } else if (hasArtist) {
                        title += audioItem.artist;
                        if (hasYear) title += ", " + audioItem.year;
                    } else if (hasYear) {
                        title += audioItem.year;
                    }
                    title += ")";
                }
                // Remote items append their uri after a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                // Without a title, the uri alone is used, with no parentheses.
                title = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
            }
        }
        // Non-empty text is wrapped in the listening_to string.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets the total time label, looking the view up on first use.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    /**
     * Sets the title label and remembers the text.
     */
    private void setTrackTitle(final String text)
    {
        // Stored before the view lookup, so a missing view still leaves the latest text for saved
        // state and later comparisons.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    // [END set text helpers]

    // [START blinkers]
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run() {
                // Without the time label there is nothing to blink.
                if (currentTimeView == null) return;
                // Alternate visibility of the current time
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Alternates each tick, so the label is visible on one tick and hidden on the
                // next.
                titleBlinkState = !titleBlinkState;
            }
        }
    );

    /**
     * Stops blinking and makes the label visible again, since a tick may have left it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null || currentTimeView == null) return;
        titleBlinker.stop();
        // Forced visible because the timer may have stopped right after hiding it.
        currentTimeView.setVisibility(View.VISIBLE);
    }
    // [END blinkers]
    // [END methods]

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist and
         * services through it.
         */
        Audio199420 activity;

        /**
         * On the UI thread: redraws the rows when the background pass changed any cache state.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The Boolean is unboxed; doInBackground always returns a non-null value.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and reads the activity's fields directly; the result is true
         * when any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the playlist reference once, so a swap during the loop does not change which
            // list is scanned.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and the cache service; otherwise it returns false.
            if (playlist != null && activity.audioCacheService != null) {
                // With no network available, cached files are treated as missing.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean autoDownloadEnabled = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, cache flags are reconciled and the current track's
                    // play state is written into the cache.
                    boolean isSameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the lists differ, the empty item is used so no row counts as current.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            // Untracked paths skip the cache checks but may still be marked if
                            // they are the current track.
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // Cached but the file is gone or the network is off: protection is
                                // removed. Downloaded but not marked cached: it is protected if
                                // the file exists, or reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setProtected(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setProtected(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto-download is on, unless
                                // they are not cacheable or are live streams.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrent)) {
                                    // A row still marked playing or streaming but not current, or
                                    // not on the service's list, is set to STOPPED.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused; in any other state it is skipped and no
                            // change is counted.
                            if (isSameList && isCurrent) {
                                // isStreaming decides between the two playing states.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Stopped or preparing services leave the current row's state
                                    // as is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached and downloaded flags are
                    // reconciled; no play states are written.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A cached file that still exists with the network up is
                                // consistent, and no change is counted.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setProtected(path, false);
                                } else {
                                    // Only DOWNLOADED items need reconciling when not cached.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setProtected(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the corrections above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Returns false when nothing was corrected or the task lacked a playlist or cache
            // service.
            return changed;
        }

        /**
         * Nothing to undo on cancel; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
