/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download state that CacheSyncTask reconciles
 * after each cache connection. The playlist is built at once from resource arrays or, when
 * expandable, requested from Audio199366_PlaylistManager by LOAD, EXPAND and SAVE intents whose
 * outcome returns as local broadcasts that replace mPlaylist and pass it to the service. onStart
 * binds both services and registers four local receivers and onStop undoes this, so broadcasts
 * reach the screen only in between. Shuffle and repeat modes persist in private preferences and
 * are pushed into both playlists.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev658544.app673735.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio199366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean initialized = true;

    /**
     * Returns the activity_000_classes string array exactly as the resources hold it; no filtering
     * or ordering happens here.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() { return (true); }

    @Override
    protected boolean isDetailActivity() { return (false); }

    /**
     * A fixed label, unlike getActivityTitleForAnalytics below, which reads the localized activity
     * title from resources.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return ("Audio"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return (false); }

    // State variables
    //
    private boolean autoStartPending;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate asks AppConfig only
     * in that case, and both share paths pass the id back to AppConfig.getAppName for the fallback
     * text.
     */
    int appNameResId = -1;
    private int toolbarSwatchColor;
    /**
     * These four flags and shareMenuAllowed start true and nothing in this class changes them;
     * populateContextMenu adds an entry only when its flag is set, and onContextItemSelected
     * checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * True when the track arrays describe a playlist that must go through the playlist manager. It
     * chooses between building the list in onCreate and the manager's load, expand and save paths
     * in onCreate, onRestart and onStop, and it is kept in the saved state so a recreated activity
     * reuses it while the manager is busy.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is wanted before the options menu exists, so refreshMenuItem
     * is still null; onCreateOptionsMenu starts the animation when it sees the flag, and
     * stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists, where refresh re-runs the expansion, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be open; the dialog's OK button and
     * cancel clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; showTrackInfo fills them, onSaveInstanceState stores
     * them, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while progress dialog 3 is up; a non-null value
     * restored from the saved state means a fetch was under way, so onCreate treats the track info
     * as visible.
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch started by onPrepareDialog(3); showTrackInfo and clearTrackInfo set it to null,
     * and it is cancelled from onDestroy or when the progress dialog is cancelled.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastHtml: when they are equal,
     * onPrepareDialog skips the network fetch and shows the dialog with empty stream info.
     * Restored from the saved state under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Request in flight for the sound-setting flow: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context menu group ids and as permission request codes, or -1 for none. The
     * track index travels beside it, and each outcome of the flow resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Audio components
    //
    private boolean serviceBound=false, cacheServiceBound;
    /**
     * The playlist this screen shows; onServiceConnected can replace it with the service's own
     * instance, after which index and mode changes made here also reach the service's list.
     */
    private Playlist mPlaylist;
    /**
     * All four receivers are registered here rather than on the Context, so they hear only
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;  // local broadcasts

    /**
     * Taken from the binder's serviceReference; null before the first connection and after
     * onDestroy, and the uses below are guarded by null checks, directly or through
     * isPlayingCurrentPlaylist or playingThisList.
     */
    private AudioService mService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private Toast mToast = null;

    /**
     * Tints for the player controls; applyColors overwrites both at the end of onCreate and again
     * when onToolbarSwatchReady runs, and the shuffle and repeat indicators switch between them to
     * show on or off.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * Set before bindService so a second onStart cannot bind again before onServiceConnected
     * arrives; onStop unbinds when either this or serviceBound is set and then clears both.
     */
    private boolean bindingInProgress = false;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's text and scroll views.
     */
    private View trackInfoView;

    /**
     * Which visibility the next blink tick applies; resetTitleBlink makes the time visible without
     * touching this flag.
     */
    private boolean titleBlinkVisible=false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo and onPrepareDialog post their dialog work here.
     */
    private final Handler handler = new Handler();

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingCacheRequest;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track to start from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Player controls
    //
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Background reconciliation of cache records; started from cacheConnection and cancelled in
     * onStop.
     */
    private Audio199366.CacheSyncTask cacheSyncTask;

    /**
     * On each connection the controls are refreshed, the service is given this playlist or this
     * screen adopts the service's matching one, and a pending autoplay request is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder for this cast; the result of get() is checked for
            // null below before any use.
            mService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // bindingInProgress is left set here; onStop clears it together with serviceBound.
            serviceBound = true;

            // set up the titles and seekbar

            updatePlayerUi();

            // Blink the current time if paused
            if (mService != null && isPlayingCurrentPlaylist()
                    && (mService.getState() == AudioService.PlaybackState.Paused)) {

                // The time label blinks only when the service is paused on this screen's playlist,
                // matching the Paused handling in AudioServiceReceiver.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service has the same playlist from a previous run, use that. If it has none, set
            // the service up with this playlist. Then start any track that was requested.

            if (mPlaylist!=null && mService!=null) {

                // An empty or missing service playlist is replaced by this one, starting from
                // position 0 with auto-resume off. A service holding some other playlist is left
                // alone here, and this screen keeps its own list until a track is played.
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    mService.setAutoResume(false);
                }
                else if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance makes the list show the track and state the
                    // service is really on; the adapter is rebound to that same object.
                    mPlaylist = servicePlaylist;
                    mService.startPosition = 0;
                    mService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter!=null) adapter.setPlaylist(servicePlaylist);
                }

                // The intent's track wins over a plain autostart, and both are cleared so
                // refreshPlaylistAdapter does not start playback a second time. Unlike that
                // method, this plays regardless of what the service is doing.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;

                }
                else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Set the shuffle/repeat indicators each time the service is connected.

            updateShuffleIndicator(getShuffleMode());
            // Read through getShuffleMode and getRepeatMode, which prefer the stored preferences
            // and fall back to the playlist or the service.
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; mService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Selects the shared cache file, merges this screen's own cache file into it, then
            // starts CacheSyncTask; activity must be set before execute because doInBackground
            // reads its fields.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio199366_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199366.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A cache request waiting on this connection is discarded rather than kept for a later
            // reconnect.
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }

    };


    // Blinks the current time while paused
    //
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the current time between visible and invisible; titleBlinker.start
            // and stop, called elsewhere in this class, decide when ticks happen.
            if (currentTimeView!=null) {
                if(titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible=!titleBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reads the service position once per second while playing; the chain reposts itself
            // only when isPlaying is true, and ends once onStop sets seekBar to null.
            if (mService!=null && seekBar!=null) {
                int position = mService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    // A -1 position is passed straight to setProgress, which ProgressBar clamps to
                    // 0, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                //Move the seek bar after one second
                if (mService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000); // 1 sec
            }
        }
    };

    @Override
    protected boolean isParentReachable() { return(parentChecker.isReachable(this, "material")); }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return(getString(R.string.Audio199366_activity_title)); }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Order matters: controls are wired first, saved dialog and status state are restored next,
     * and only then is the playlist source chosen, since that choice reads the restored
     * showingTrackInfo flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View av;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199366_activity_title);

        // The controls layout replaces the stub; NO_ID keeps the inflated root's own id instead of
        // overriding it. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            av = stub.inflate();
            if (av==null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up lazily, the same way setPlayButtonState does it, and each click
        // goes to onClick in this activity.
        if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null)
            playButton.setOnClickListener(this);
        if (pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null)
            pauseButton.setOnClickListener(this);

        av = findViewById(R.id.prev);
        if (av!=null)
            ((ImageButton) av).setOnClickListener(this);
        av = findViewById(R.id.next);
        if (av!=null)
            ((ImageButton) av).setOnClickListener(this);

        av = findViewById(R.id.indicator_shuffle);
        if (av!=null)
            ((ImageButton) av).setOnClickListener(this);
        av = findViewById(R.id.indicator_repeat);
        if (av!=null)
            ((ImageButton) av).setOnClickListener(this);

        // The recycler is used without a null check here and in later methods. Fixed size tells
        // RecyclerView that adapter changes do not resize it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Becomes true when the saved state shows the info dialog open or a fetch pending; it
        // forces the saved playlist load below to use a maximum age of 0.
        boolean savedTrackInfoVisible = false;

        if (appNameResId==-1)
            appNameResId = AppConfig.getAppNameResId(this);

        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedTrackInfoVisible = showingTrackInfo;
            // Restored under the same keys onSaveInstanceState writes; a missing key comes back as
            // null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means dialog 3's fetch was the visible state, so it counts
            // the same as an open info dialog.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                savedTrackInfoVisible = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the last status text back in the title keeps error and stream titles across
            // rotation; updatePlayerUi overwrites it only when it is null or the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores whether the refresh animation was waiting for the options menu and whether
            // the refresh item is shown.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autostart check
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;


        // If the playlist manager is already loading or expanding, wait for its broadcast.
        //
        if (Audio199366_PlaylistManager.isLoadingOrExpanding(this)) {

            // On a fresh start both flags take the expandability result; after recreation the
            // restored values are kept. The animation starts only if the manager is expanding, not
            // merely loading, and is deferred until the options menu exists.
            if (savedInstanceState==null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio199366_track_types, R.array.Audio199366_track_files);
            if (Audio199366_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Otherwise, check if the playlist is expandable.
        else {
            // Expandable playlists get their tracks from the manager's broadcast, so mPlaylist
            // stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199366_track_types, R.array.Audio199366_track_files);
            if (playlistExpandable) {

                // Make the refresh button available.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info was being shown.
                requestPlaylistLoad(showingTrackInfo || savedTrackInfoVisible ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built here in one step from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes. The id matches the
                // one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio199366/playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio199366_track_files,
                        R.array.Audio199366_track_titles, R.array.Audio199366_track_descriptions,
                        R.array.Audio199366_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // The services are bound later in onStart, so refreshPlaylistAdapter cannot
                // autoplay yet and the pending track waits for onServiceConnected.
                mPlaylist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make a note of the initial orientation.

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();


        // Store the color presets that are used until the toolbar gets its color.

        applyColors(-1);
    }

    /**
     * -1 asks for the primary color from the toolbar theme; since -1 is also the int value of
     * opaque white, that color cannot be passed in directly. The secondary color is then derived
     * from the primary.
     */
    private void applyColors (int toolbarColor)
    {
        View view;

        if (toolbarColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else primaryColor = toolbarColor;

        secondaryColor = primaryColor;
        // Without a toolbar_theme attribute both colors end up equal: primary keeps its previous
        // value and secondary copies it.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);

        // Controls missing from the layout are skipped; buttons and time and title labels get the
        // primary tint.
        view = findViewById(R.id.play);
        if (view != null)
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView) view).setTextColor(primaryColor);

        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView) view).setTextColor(primaryColor);

        view = findViewById(R.id.prev);
        if (view != null)
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null)
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the secondary tint whatever the mode is; updateShuffleIndicator
        // and updateRepeatIndicator repaint them for the current mode later.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.time_total);
        if (view != null)
            ((TextView) view).setTextColor(primaryColor);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the control tints are still
     * recomputed from toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            // The view found under music_controls must be a LinearLayout for this cast.
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(toolbarSwatchColor);
        }

        applyColors(toolbarColor);
    }

    /**
     * Lower-cases the base and appends _event, so the result is audio_event.
     */
    private static String getEventName()
    {
        String eventBase = "Audio";
        return (eventBase.toLowerCase() + "_event");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a preference changed elsewhere takes effect the next time
        // the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {

            bindingInProgress = true;

            // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // bindService returns true once binding is under way; cacheConnection sets the flag again
        // when the connection actually arrives.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // resets the field, so registration happens once per start.
        if (audioServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Manager outcomes for load, expand, save and errors all go to PlaylistManagerReceiver.
        if (playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Status change, download and delete events from the cache all lead to a list redraw.
        if (audioCacheServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // On the first start mService is still null here, since binding completes later, so the
        // controls show the idle state until onServiceConnected calls this again.
        updatePlayerUi();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED expands again and SAVED reloads with a one-day age limit; other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio199366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

        // Saves the list scroll position and playback info each time the screen leaves the
        // foreground.
        saveState();
        // Reset here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance=false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown runs in a set order: the playlist save is requested first, the sync task is
     * cancelled before the cache service it uses is unbound, and then receivers and view
     * references are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Ask the playlist manager service to save the current playlist, unless a save or expand
        // action is in progress.

        if (playlistExpandable && !Audio199366_PlaylistManager.isSavingOrExpanding(this)) {
            // requestPlaylistSave hands mPlaylist to the manager before starting the SAVE intent.
            requestPlaylistSave();
        }

        // cancel(true) interrupts doInBackground, whose loops also check isCancelled per item; a
        // cancelled task gets onCancelled instead of onPostExecute, so no redraw follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these makes setTrackTitle and updatePlayerUi look the views up again after
        // restart, and ends the progressUpdater chain, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // No ticks run while the screen is stopped; a paused service restarts the blink on the
        // next connection.
        if (titleBlinker != null)
            titleBlinker.stop();
    }


    @Override
    public void onDestroy()
    {
        // Cancels any running metadata fetch and drops the pending item and service reference
        // before the superclass teardown.
        if (metadataTask!=null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        mService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }


    /**
     * Writes the keys onCreate reads back; the scroll offset is stored only while the info dialog
     * is showing with its view, and onCreate otherwise restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is pending; its presence on restore marks the info dialog as
        // wanted.
        if (pendingTrackItem!=null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Unlike the fixed playlist in onCreate, no tracks are added to this expander; it is set as
     * the manager's current playlist, and the ids of the four track arrays travel in the intent.
     * PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {

        // Built on the application context, so the intent does not hold this activity.
        Intent expandIntent = new Intent("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199366_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199366/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio199366_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199366_track_files);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199366_track_titles);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199366_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199366_track_types);
        // The file name is the same one used by the load and save requests, and the next extra
        // asks for a save once expansion finishes.
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199366_playlist.json");
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Deferred until the options menu exists if refreshMenuItem is still null.
        startRefreshAnimation();
    }

    /**
     * Binds mPlaylist to the list, then, if a service and playlist are both present, starts any
     * pending autoplay track.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity for its leading three arguments; later
        // calls only swap the playlist, keeping the adapter and its listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio199366));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        // Jumps back to the first row that was fully visible when saveState last ran.
        restoreListScroll();

        // Example: a relaunch with AutoPlayTrack 3 while the service is already playing this list
        // leaves playback alone but still clears the index; if the service is stopped, track 3
        // starts.
        if (mPlaylist != null && mService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean playingThisList = mPlaylist.isSamePlaylist(mService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist;
                // a service in any other state is not interrupted.
                if (mService.isStopped() || (mService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed whether or not it was played.
                autoPlayTrackIndex = -1;
            }

            else if (autoStartPending)
            {
                boolean playingThisList = mPlaylist.isSamePlaylist(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            else return;

            // Reached only from the two branches above; with nothing pending the method returns
            // early and leaves the flag untouched.
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemClicked(final int trackIndex) {

        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist to the track, then hands the whole playlist to the service and starts it
     * with a play intent naming the index.
     */
    private void playTrack(int index) {

        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);

        // The item is looked up through the adapter; when there is none, or no service, the
        // playlist index still changes but nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && mService != null) {

            // The playlist is set on the service before the play intent is sent, with
            // startPosition 0 and auto-resume off.
            mService.setPlaylist(mPlaylist);
            mService.startPosition = 0;
            mService.setAutoResume(false);

            Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Nulling the title view makes updatePlayerUi refresh the title from the service's
            // now-playing text, since its check treats a null view as stale.
            trackTitleView = null;

            // With no binding yet, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A private file shared by every instance, holding REPEAT_MODE and PLAYLIST_MODE; the list
     * scroll position lives separately in getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return(getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service and this playlist, repaints the indicator, stores the name
     * with a synchronous commit, and shows a toast only for a non-empty message; menu callers pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (mService!=null) {
            mService.setRepeatMode(mode);
            }

        if (mPlaylist!=null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }   if (message!=null && message.length()>0) showToast(message);
    }

    /**
     * The new order goes to this playlist and the service's playlist; SHUFFLE reshuffles this one
     * and reshuffles the service's only when mPlaylist is null or hasSameOrder reports a different
     * order. SEQUENTIAL reshuffles nothing.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String message) {

        if (mPlaylist!=null) {
            mPlaylist.playOrder = order;
            if (order== Playlist.PlayOrder.SHUFFLE)
            {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = mService!=null? mService.getPlaylist() : null;
        if (playlist!=null) {
            playlist.playOrder = order;
            if (order== Playlist.PlayOrder.SHUFFLE && (mPlaylist==null|| !playlist.hasSameOrder(mPlaylist)))
            {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }   if (message!=null && message.length()>0) showToast(message);
    }

    /**
     * The stored preference wins; the playlist, service or OFF fallbacks apply only when
     * loadRepeatModePref returns null, which happens only without a preferences object. An unset
     * key reads as OFF, the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode==null) {
            if (mPlaylist!=null)
                mode = mPlaylist.repeatMode;
            else if (mService!=null)
                mode = mService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return(mode);
    }

    /**
     * Same precedence as getRepeatMode: stored value first, then playlist, service and SEQUENTIAL
     * only when the preferences object is null; an unset key reads as SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {

        Playlist.PlayOrder order = loadShuffleModePref();
        if (order==null) {
            if (mPlaylist!=null)
                order= mPlaylist.playOrder;
            else if (mService!=null)
                order = mService.getPlayOrder();
            else order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return(order);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {

        SharedPreferences sharedPreferences = getPrefs();
        return(sharedPreferences!=null? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Same as loadRepeatModePref, with SEQUENTIAL as the default name.
     */
    private Playlist.PlayOrder loadShuffleModePref() {

        SharedPreferences sharedPreferences = getPrefs();
        return(sharedPreferences!=null? Playlist.PlayOrder.valueOf(sharedPreferences.getString(
                "PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null);
    }

    /**
     * Reads the activity's own preferences file; with no saved value the list goes to row 0.
     */
    private void restoreListScroll() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences!=null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state name
     * and current index.
     */
    private void saveState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences!=null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist!=null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }   editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options, keeps or removes share and refresh, and starts a deferred refresh
     * animation now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When allowed, share is forced onto the toolbar with the share icon; otherwise it is
        // removed.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh); // local ref to set/clear animation
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            // Without a refresh action the item is removed and refreshMenuItem cleared, so
            // startRefreshAnimation only sets the deferral flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with false.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                Playlist.PlayOrder order = getShuffleMode();
                // Anything but SEQUENTIAL checks the shuffle-on entry.
                int itemId = order == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item!=null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode without a case, keeps the off entry checked.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                } item = subMenu.findItem(itemId);
                if (item!=null)
                    item.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays false for the shuffle entries and for repeat entries when there is no
        // playlist, so those also reach the superclass.
        boolean handled=false;
        switch (item.getItemId()) {
            // Shows the no-current-track toast in every case, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true; break;
            // Repeat changes need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (mPlaylist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }   break;
            case R.id.repeat_mode_off:
                if (mPlaylist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }   break;
            case R.id.repeat_mode_single:
                if (mPlaylist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }   break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on: setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            // The stop intent is sent only with a service, but the item counts as handled either
            // way.
            case R.id.stop:
                if (mService!=null) {
                    Intent stopIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(stopIntent); }
                handled=true; break;

            case R.id.refresh:
                // Saving the scroll position first lets the rebuilt list return to the same row.
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true; break;

            case R.id.share:

                // The share text prefers the service's now-playing text plus a remote item's uri,
                // then the current playlist track, then the app name.
                String message="";

                if (mService!=null && mService.hasTrack()) {
                    // Describe what the service is playing.
                    String streamTitle = mService.getNowPlayingText();
                    // Now-playing text equal to the no-track string is treated as empty.
                    if (streamTitle!=null && streamTitle.length()>0 &&
                            !streamTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, streamTitle); }

                    // A remote item's uri is appended after a space, so the text can be just the
                    // uri when there is no title.
                    AudioItem audioItem = mService.getCurrentItem();
                    if (audioItem!=null && audioItem.isRemote()) {
                        if (message.length()>0)
                            message+=" ";
                        message+=audioItem.uri; }
                } else
                if (mPlaylist!=null && mPlaylist.getCurrentIndex()!=-1) {
                    // Describe the current track.
                    message = describeTrack(mPlaylist.getCurrentItem());
                }

                if (message.length()==0) {
                    // Nothing to describe, use the app name.
                    String appName = AppConfig.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                // Starts ACTION_SEND directly rather than through a chooser.
                startActivity(sharingIntent);
                handled= true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only with a service and a playlist whose isSamePlaylist matches the service's; the
     * prev, next and seek controls act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (mService!=null && mPlaylist!=null && mPlaylist.isSamePlaylist(mService.getPlaylist()));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {

        // Each entry stores the track index as its item id and the action as its group id: 6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
        if (mPlaylist!=null && mPlaylist.isValidIndex(trackIndex)) {

            AudioItem audioItem = mPlaylist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info); // separate group
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices that report a phone radio.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the track index and the group id the action; groups 11 to 19 are handled
        // too, though populateContextMenu does not add them.
        final int trackIndex = item.getItemId();
        // An id of -1 goes to the superclass; each group listed below returns true even when its
        // checks stop it from acting.
        if (trackIndex != -1) {

            Intent intent = null;

            switch (item.getGroupId()) {
                // The group number doubles as the pending request code. On API 23 and up,
                // write-settings access comes first; without it the user is sent to the system
                // screen and the flow resumes in onActivityResult.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermissionCheck(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermissionCheck(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }   break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermissionCheck(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    } break;

                // Shares one track's description, falling back to the app name; a missing item or
                // playlist is reported by toast instead.
                case 4:
                    if (shareAllowed) {
                        if (mPlaylist!=null) {
                            AudioItem audioItem = mPlaylist.getItem(trackIndex);
                            if (audioItem!=null) {
                                String message = describeTrack(audioItem);
                                if (message.length()==0) {
                                    String appName = AppConfig.getAppName(this, appNameResId);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent!=null)
                            startActivity(intent);
                    } break;

                // Marks the item and shows progress dialog 3; onPrepareDialog(3) starts the fetch
                // that ends in showTrackInfo.
                case 6:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Pause (16) and stop (17) act only when the service plays this list and the
                // chosen row is its current track.
                case 16:
                    if (mService != null && mPlaylist != null) {
                        boolean isCurrentTrack = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            mService.startPosition = 0; mService.setAutoResume(false);
                            startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                        }
                    } break;

                case 17:
                    if (mService != null && mPlaylist != null) {
                        boolean isCurrentTrack = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            mService.startPosition = 0; mService.setAutoResume(false);
                            startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                        }
                    } break;

                // Groups 15 and 14 both play the chosen track.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Restart: the current track seeks to 0 and its cached progress resets; any other
                // track only has its cached progress reset, which needs the cache service. The
                // list redraws when either happened.
                case 18: {
                    boolean nowPlaying = false;

                    if (mService != null && mPlaylist != null) {
                        boolean isCurrentTrack = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            mService.startPosition = 0;
                            mService.setAutoResume(false);
                            mService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = mPlaylist.getUri(trackIndex);
                                audioCacheService.setProgress2(uri, 0);
                            }
                            nowPlaying = true;
                        } else if (audioCacheService != null) {
                            String uri = mPlaylist.getUri(trackIndex);
                            audioCacheService.setProgress2(uri, 0);

                            nowPlaying = true;
                        }

                        if (nowPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }   break;

                // Download then play: only cacheable, non-live items qualify. A play intent for
                // the track is wrapped in a PendingIntent and handed to the cache service together
                // with the download.
                case 11: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = mPlaylist;
                            String trackTitle = audioItem.title;

                            // The play intent names the track, player type, playlist id, manager
                            // action prefix and title, and carries a second PendingIntent that
                            // loads the saved playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio199366_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", trackTitle);

                            Intent loadIntent = Audio199366_PlaylistManager.createLoadIntent(this, "Audio199366_playlist.json");
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and an equal intent is returned as it is; intent equality ignores
                            // extras.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            PendingIntent autostartIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autostartIntent != null) {

                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the same uri, autoplay flag and
                                // PendingIntent starts the service.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, autostartIntent);
                                else {
                                    Intent queueIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", autostartIntent);
                                    startService(queueIntent);
                                }

                                getEventName();

                                getActivityTitleForAnalytics();

                            } else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }   break;

                // Plain download, with the same item checks and unbound fallback as group 11 but
                // no autoplay.
                case 12: {
                    if (mPlaylist!=null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                } break;

                case 13: {
                    // Cancel needs the bound cache service; there is no intent fallback.
                    if (mPlaylist!=null && audioCacheService!=null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem!=null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                } break;

                // Deletes the cached file, directly when bound or through a DELETE intent
                // otherwise.
                case 19: {
                    if (mPlaylist!=null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem!=null) {

                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                } break;

                default:
                    return (super.onContextItemSelected(item));
            }

            return(true);
        }
        return (super.onContextItemSelected(item));
    }

    /**
     * Remembers the request, then sets the file as the chosen sound at once if storage write
     * permission is already granted; otherwise it asks, with a rationale dialog first when the
     * platform says one should be shown.
     */
    private void setAsWithPermissionCheck(int ringtoneType, int trackIndex)
    {
        pendingPermissionCode = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio199366.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // After OK in the rationale dialog the request code is pendingPermissionCode, which
            // equals ringtoneType here, so onRequestPermissionsResult gets 1, 2 or 3 on either
            // path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;

                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // The request code is read from pendingPermissionCode when OK is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio199366.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode); }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                            default: {

                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                };

                // Cancelling or refusing the rationale dialog clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt appears at once, with ringtoneType as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Granted path: pendingPermissionCode was just set to ringtoneType, so group 2, for
            // example, reaches setAudioAs with TYPE_NOTIFICATION.
            switch (pendingPermissionCode)
            {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; back and other cancels
     * go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from setAsWithPermissionCheck; the track comes from
     * pendingPermissionTrack, not from the result. Both pending fields are cleared afterwards for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A refusal skips setAudioAs and leaves the sound unchanged.
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }   break;
            }
            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }   break;
            }
            case 3: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }   break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request and asks the user to open the system write-settings screen; the result
     * comes back to onActivityResult with code 50.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingPermissionCode = ringtoneType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;

            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default: {

                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return (Settings.System.canWrite(this));
        else return (true);
    }


    // Called once the track info task has finished; fills in the track info fields and shows the dialog.
    //
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // Clears the task and pending item on the calling thread, then posts the dialog work to
        // handler so it runs on the main thread.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Dismisses progress dialog 3 and drops it from the managed dialogs so it is not
                // restored later.
                removeDialog(3);

                // StreamInfo.empty() is compared by reference; a null or empty info leaves only
                // the item's title and no stream section.
                if (streamInfo != null && streamInfo != StreamInfo.empty())
                {
                    String nl = System.getProperty("line.separator");

                    // Example: item title Station and song title Song give Station, two line
                    // separators, then Song.
                    if (streamInfo.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
                    else trackInfoTitle = audioItem.title;

                    // A status of 0 reads as offline and any other value as online; the lines then
                    // give current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(streamInfo.status != 0?
                            R.string.metadata_status_online: R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                    streamInfo.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are set empty, so those dialog sections stay hidden for
                // every track shown through here.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                // The flag must be true before showDialog, since onPrepareDialog(2) fills the
                // views only when it is set.
                showingTrackInfo = true; showDialog(2);
                isDifferentFromLastHtml(audioItem.uri);
            }
        });
    }

    void clearTrackInfo() {
        // Drops the task reference without cancelling it.
        metadataTask = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackItem = null;
    }

    /**
     * True for a non-null argument that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Dialogs here are managed: each is created once and then reused, with onPrepareDialog run
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Indeterminate progress while metadata loads; cancelling it cancels the task and
                // discards the dialog.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // The user canceled the dialog, so cancel the task if it is still in progress.

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return (dialog);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists. Each
                // section's heading, divider and text appear only when its text is non-empty and
                // are set GONE otherwise; views missing from the layout are skipped.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scr = scrollView;
                                // Posted so the scroll applies after the text is laid out;
                                // scrolling before layout would have no content height to move in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        scr.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }   break;

            case 3: {

                // Runs each time dialog 3 is prepared: live streams take the network path or an
                // immediate empty result, assets and other files start a tag-reading task, and no
                // pending item posts an error toast.
                final AudioItem audioItem = pendingTrackItem;
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass and a toast tells the user.
                if (audioItem!=null) {
                    // Live streams get stream statistics from a network fetch. Files and assets
                    // get their tags.
                    if (audioItem.type.isLiveStream()) {
                        // Equal to lastBadHtml means the fetch is skipped and the dialog shows the
                        // item's own title and description.
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio199366PlaylistCallback(this, audioItem));
                            // metadataTask is set before execute so cancelling the dialog can
                            // reach the task.
                            metadataTask = fetchTask;

                            fetchTask.execute(audioItem.uri);

                        } else showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;

                    TrackInfoListener trackInfoCallback = new Audio199366TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        metadataTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            // Assets inside a playlist folder are opened by folder and uri; for
                            // example, folder audio and uri a.mp3 open audio/a.mp3.
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException ex) {
                            // If the asset cannot be opened, no task runs. The fields are cleared
                            // and the title and description are shown.
                            ex.printStackTrace();
                            // Clears both fields so a later showing of dialog 3 starts fresh.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            handler.post(new Audio199366TrackInfoFallback(this, audioItem));
                        }
                    } else {
                        // Non-asset items are read by uri on a file task.
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                        metadataTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }

                }
                else if (handler != null) handler.post(new Audio199366ErrorToast(this));
            }   break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen; Settings.System.canWrite is checked
     * rather than resultCode, and granted access resumes the pending request through
     * setAsWithPermissionCheck.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {

                if (canWriteSettings()) {

                    // Continue with the pending ringtone request now that settings can be written.

                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                        setAsWithPermissionCheck(pendingPermissionCode, pendingPermissionTrack);
                } else {

                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }   break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, counts as none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, telephony; each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {

        // Storage is checked before the playlist, so without mounted storage every type fails with
        // the no-external-storage toast.
        if (Audio199366.isExternalStorageMounted()) {

            if (mPlaylist!=null) {

                AudioItem audioItem = mPlaylist.isValidIndex(trackIndex)? mPlaylist.getItem(trackIndex) : null;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();

            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            } // RINGTONE_SET
            else if ("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action))
            {

            } // ERROR
        } // onReceive
    }

    /**
     * Maps the three RingtoneManager types to display names; setAudioAs gets only these three from
     * the switches in setAsWithPermissionCheck and onRequestPermissionsResult, so the exception is
     * not reached from this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }


    /**
     * Builds the share text: title, then album, artist and year in parentheses, then the uri for
     * remote items, all wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {

        String content="";

        if (audioItem!=null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                content = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album!=null && album.length()>0;
                boolean haveArtist = artist!=null && artist.length()>0;
                boolean haveYear = year!=null && year.length()>0;
                // Example: title T with album A, artist R and year Y gives T (A, R, Y); with only
                // artist R it gives T (R); with none of the three, just T.
                if (haveAlbum || haveArtist || haveYear) {
                    content+=" (";
                    if (haveAlbum) {
                        content+=album;
                        if (haveArtist)
                            content+=", "+artist;
                        if (haveYear)
                            content+=", "+year;
                    }
                    else if (haveArtist) {
                        content+=artist;
                        if (haveYear)
                            content+=", "+year;
                    }
                    else if (haveYear) {
                        content+=year;
                    }
                    content+=")";
                }

                // Without a title the uri alone is used; with neither, the content is empty but
                // the listening_to string is still returned.
                if (audioItem.isRemote())
                    content += " "+audioItem.uri;
            }
            else if (audioItem.uri!=null && audioItem.uri.length()>0)
                content = audioItem.uri;
        }
        return (getString(R.string.listening_to, content));
    }

    /**
     * Player control clicks; prev and next steer the service only when it is playing this list,
     * and otherwise move this playlist's current track and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                final Playlist playlist = mPlaylist;
                if (mService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist.
                    mService.setPlaylist(playlist);
                    mService.startPosition = 0;

                    Intent startIntent = new Intent(mService.getPlayAction(), null, this,
                            mService.getClass());
                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send their action to the service without checking which playlist
                // it plays.
                if (mService != null) {
                    Intent startIntent = new Intent(mService.getPauseAction(), null, this,
                            mService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    Intent stopIntent = new Intent(mService.getStopAction(), null, this,
                            mService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(mService.getPreviousAction(), null, Audio199366.this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
                    // The service is untouched here, so the change shows only in the list until
                    // play is pressed.
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else Toast.makeText(Audio199366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(mService.getNextAction(), null, Audio199366.this, mService.getClass());
                    startService(intent);
                }
                else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else Toast.makeText(Audio199366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (getShuffleMode()== Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode playMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step.
                switch (playMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Expanding the refresh item's action view shows its busy state; if the menu is not created
     * yet, the flag defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true; // started when the options menu is created
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem!=null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even when no item exists, so a later menu creation does not start the animation.
        startProgressWhenReady = false;
    }


    /**
     * Re-reads the seek bar on every call, then either mirrors the service's track when it plays
     * this list or resets the controls to the idle state.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (mService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (mService.hasTrack()) {

                    // The seek range is the service's duration, so positions from getPosition map
                    // directly onto progress.
                    seekBar.setMax(mService.getDuration());

                    // The title is replaced only when the view reference was dropped, there is no
                    // status, or the status is the no-track text, so stream titles and error
                    // messages set by broadcasts survive.
                    if (trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(mService.getNowPlayingText());

                    int position = mService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    int duration = mService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else setTotalTime("0:00");
                    // Each call while playing posts another progressUpdater run one second ahead.
                    if (mService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call; only user drags seek, and only
                // while the service still plays this list, though the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            if (isPlayingCurrentPlaylist()) { mService.seekTo(progress); }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonState(mService.isPlaying());
            }
            else {
                // Idle: disabled bar at 0, play button shown, both times 0:00, the no-track title,
                // a steady time label and a full list redraw.
                seekBar.setEnabled(false); seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes.
     */
    private void requestPlaylistLoad(long fileAgeMillisecs) {

        Intent loadIntent = new Intent("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.LOAD", null,
                this, Audio199366_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199366_playlist.json");
        loadIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Puts mPlaylist in the manager's current-playlist slot first, the same slot read after loads
     * and expansions, then starts the save.
     */
    private void requestPlaylistSave() {

        Intent saveIntent = new Intent("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.SAVE", null,
                this, Audio199366_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199366_playlist.json");

        Audio199366_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    // when the service is playing the same playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Both call sites set mPlaylist to newPlaylist before calling, so matches(mPlaylist)
        // compares the service's list with the new one.
        if (mService != null && newPlaylist != null) {
            Playlist playlist = mService.getPlaylist();
            if (playlist != null) {

                // prepareComparison runs before matches and isSamePlaylist are used.
                Playlist.prepareComparison();

                if (!playlist.matches(mPlaylist)) {
                    // A different playlist entirely makes the method return, so the service keeps
                    // what it plays; the same playlist in a new form gets the service's current
                    // track located in it.
                    if (!playlist.isSamePlaylist(newPlaylist))
                        return;

                    // If the service's current track is not at its current position, look it up
                    // in the new playlist.
                    //
                    int index = playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), mService.getCurrentItem())) {
                        AudioItem serviceItem = mService.getCurrentItem();
                        if (serviceItem != null) {
                            // Lookup by item first, then by uri; for example, a service track at
                            // index 4 of the old list that sits at 6 in the new one sets index 6.
                            // A track not found leaves the new list's index unchanged.
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's playback state so the rows show it.
                newPlaylist.playbackState = mService.getState();
            }

            // Also reached when the service had no playlist, in which case the new list is handed
            // over directly.
            mService.setPlaylist(newPlaylist);
            mService.startPosition = 0;
        }
    }

    /**
     * Applies manager results: loaded or expanded playlists replace mPlaylist and go to the
     * service, a playlist that could not be loaded triggers expansion, and an expand error stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before mPlaylist is replaced: true when the service has no playlist or
                // plays the list this screen showed.
                boolean playingThisList = mService != null && (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(mPlaylist));

                // Modes are read before the swap so they come from preferences or the old list,
                // then are forced onto the new one.
                Playlist.RepeatMode playRepeatMode = getRepeatMode();
                Playlist.PlayOrder playModeOrder = getShuffleMode();

                Playlist newPlaylist = Audio199366_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    mPlaylist = newPlaylist;

                    mPlaylist.repeatMode = playRepeatMode;
                    mPlaylist.playOrder = playModeOrder;

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right after being adopted, carrying the modes
                    // just applied.
                    requestPlaylistSave();

                    // The service gets the new list again here when playingThisList holds.
                    if (playingThisList) {
                        mService.setPlaylist(mPlaylist);

                        mService.startPosition = 0;
                    }

                    // Refreshes the controls and resumes the blink when paused, which the expanded
                    // branch below does not do.
                    updatePlayerUi();

                    // Blink the current time if paused
                    if (mService != null && isPlayingCurrentPlaylist()
                            && (mService.getState() == AudioService.PlaybackState.Paused)) {

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } // PLAYLIST_LOADED
            else if ("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A saved playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED, minus the save request, since expandPlaylist
                // already asks for a save after expanding, and minus the control and blink
                // refresh.
                boolean playingThisList = mService != null && (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(mPlaylist));

                Playlist.RepeatMode playRepeatMode = getRepeatMode();
                Playlist.PlayOrder playModeOrder = getShuffleMode();

                Playlist newPlaylist = Audio199366_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    mPlaylist = newPlaylist;

                    mPlaylist.repeatMode = playRepeatMode;
                    mPlaylist.playOrder = playModeOrder;

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisList) {
                        mService.setPlaylist(mPlaylist);

                        mService.startPosition = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } // PLAYLIST_EXPANDED
            else if ("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } // PLAYLIST_SAVED
            else if ("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus; only ERROR_EXPANDING has an effect, ending the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            } // ERROR
        } // onReceive
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Started on each cache connection: walks the playlist on a worker thread, fixes each tracked
     * item's cache record against the files on disk and the service's state, and tells
     * onPostExecute whether the rows need a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Set before execute; doInBackground reads the activity's fields and services through it.
         */
        Audio199366 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean uiUpdateNeeded = false;

            Playlist playlist = activity.mPlaylist;
            if (playlist!=null && activity.audioCacheService!=null) {

                // A cached file counts as present only when NetworkState reports a network, so
                // without one, cached items lose protection and downloaded ones fall back to NONE.
                boolean newNetworkAvailable = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();

                if (activity.mService != null) {

                    boolean playingThis = playlist.isSamePlaylist(activity.mService.getPlaylist());
                    // When the service plays another list, isCurrent is tested against
                    // AudioItem.empty().
                    AudioItem currentItem = playingThis ? activity.mService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Cached items whose file is gone lose protection; DOWNLOADED
                                // items gain protection when the file exists, or drop to NONE when
                                // it does not.
                                if (cacheItem.cached) {
                                    boolean cached = newNetworkAvailable && cachedFileExists(activity, cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setProtected(uri, false);
                                        uiUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cached = newNetworkAvailable && cachedFileExists(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setProtected(uri, true);
                                    } else activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    uiUpdateNeeded = true;
                                }

                                // Uses the state held by the CacheItem fetched above.
                                CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; a PLAYING or STREAMING mark on anything but the
                                // service's current track becomes STOPPED.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    uiUpdateNeeded = true;
                                }
                            }

                            // Mirror the service's state on the current track.

                            if (playingThis && isCurrent) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                } else {
                                    // A current track that is neither playing nor paused, for
                                    // example stopped, is skipped without marking a redraw.
                                    if (!activity.mService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                }

                                uiUpdateNeeded = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service only the file checks run; queue handling and state
                    // mirroring need the service.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // continue skips the redraw flag for items whose record already
                                // agrees with the disk.
                                if (cacheItem.cached) {
                                    if (newNetworkAvailable && cachedFileExists(activity, cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setProtected(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (newNetworkAvailable && cachedFileExists(activity, cacheItem.fileName))
                                        activity.audioCacheService.setProtected(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                uiUpdateNeeded = true;
                            }
                        }
                    }
                }
            }
            return (Boolean.valueOf(uiUpdateNeeded));
        }

        @Override
        protected void onPostExecute(Boolean uiUpdateNeeded)
        {
            // Rows redraw only when some record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (uiUpdateNeeded && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action))
                {

                    String playerStateId = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name: NullPointerException for
                    // null, IllegalArgumentException otherwise.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateId);
                    switch (playerState) {
                        // Playing refreshes the whole player area, which also restarts
                        // progressUpdater, and shows the pause button with a steady time label.
                        case Playing:
                            updatePlayerUi();
                            setPlayButtonState(true);
                            resetTitleBlink();
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            setPlayButtonState(false);
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        // Stopped resets bar and time, and blanks the title unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            setPlayButtonState(false);
                            resetTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing shows the new title and the pause button before the track
                        // starts, with the bar at 0.
                        case Preparing:
                            if (mService != null)
                                setTrackTitle(mService.getNowPlayingText());
                            setPlayButtonState(true);
                            resetTitleBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                    }

                    // Each STATE_CHANGED broadcast that gets this far redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                }
                else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar!=null) {
                        // A missing extra reads as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; while stopped, with a title other
                    // than no-track, the text is blanked to match the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length()==0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (mService!=null && mService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {

                    // Errors replace the title; a broadcast without a message leaves it as it was.
                    String message = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    private void showToast(String message) {
        // Reuse one Toast so a new message replaces the previous one.

        if (message!=null && message.length()>0) {
            // Null and empty messages are ignored; the toast is created once with this activity
            // and afterwards only its text changes.
            if (mToast==null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (mToast!=null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Looked up lazily, and skipped when the layout lacks the view.
     */
    private void setTotalTime(String time) {

        if (totalTimeView==null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView!=null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {

        if (currentTimeView==null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {

        // statusText is stored even when the view is missing, so saved state and updatePlayerUi's
        // check still see it.
        statusText = title;

        if (trackTitleView==null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView!=null)
            trackTitleView.setText(title);
    }

    private void resetTitleBlink() {

        // Nothing happens before the time view is known, since setCurrentTime is what looks it up.
        if (titleBlinker!=null && currentTimeView!=null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setPlayButtonState(boolean playing) {

        // Example: a playing service on another playlist still shows the play button here. When
        // both buttons exist, exactly one of play and pause is visible.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton!=null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton!=null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current icon in
     * the primary tint.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator!=null) {
            switch (order) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }   break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the secondary tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator!=null) {

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service returns for that name.
     */
    private static boolean cachedFileExists(Audio199366 activity, String fileName) {
        return (activity.audioCacheService!=null && fileName!=null && fileName.length()>0 &&
                new File(activity.audioCacheService.getFilePath(fileName)).exists());
    }
}
