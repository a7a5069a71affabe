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
 * Serves as the click listener for the player buttons and as both PlaylistAdapter callbacks, so
 * refreshPlaylistView hands this one instance to the adapter as its context, item click listener
 * and context menu listener.
 */
public class Audio199408 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background color from the last toolbar swatch, applied to the music controls bar when the
     * swatch is not -1.
     */
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Empty override: the superclass's handling of the user leaving through Home is not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199408_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; every use below
     * checks it for null because the binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService and is set again on connection, so a bind that failed is
     * tried again on the next onStart and is not unbound in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheRequest pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once per
     * instance for the share texts.
     */
    int appNameResId = -1;

    /**
     * Last text passed to setNowPlayingTitle, kept even when the title view is missing; it is
     * saved in the state bundle and compared with the no_track string to decide whether a service
     * title may replace it.
     */
    private String statusText;

    /**
     * Sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
     * is for; -1 in either field means nothing is pending, and both are reset together once the
     * request is carried out or abandoned.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Shuffle and repeat modes are stored in this named file as enum constant names, separate from
     * the activity's default preferences that hold the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev658544.app673735.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Initial tint values; applyToolbarColors overwrites primaryColor from the toolbar theme or
     * swatch and derives secondaryColor from it before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true while connected; bindPending becomes true as soon as a bind is
     * requested and stays true until onStop, so onStart does not bind twice and onStop unbinds
     * even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private LocalBroadcastManager broadcastManager;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder s) {
            // The binder carries a reference to the service instance rather than the service
            // itself; the code below checks audioService for null before using it.
            Audio199408.this.audioService = (AudioService) ((ServiceBinder) s).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar and title reflect the service state before
            // any playlist is handed over.
            updatePlaybackUi();

            // A service already paused on this activity's playlist gets the same blinking time
            // label a Paused broadcast would start.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            // make sure service has the playlist loaded
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the activity's playlist;
                // startPosition 0 and autoResume off keep the bind alone from starting or resuming
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if the service has no playlist (or has an empty one),
                    // then give it the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds an equal playlist, the activity adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is switched to it; a service busy with a different non-empty
                    // playlist is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service already has a playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // start playback if necessary
                if (autoPlayIndex >= 0) {
                    // An explicit autoPlayIndex from the launch intent wins over autoPlayPending,
                    // which starts track 0; both are cleared so a later reconnect does not start
                    // the track again. With no playlist yet, refreshPlaylistView performs this
                    // step once the playlist arrives.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist was handed over, so the indicators always show the
            // stored modes after connecting.
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheSyncTask cacheTask;
    /**
     * When true, track 0 starts once both the playlist and the service are available; it is
     * cleared after the attempt whether or not playback started.
     */
    private boolean autoPlayPending;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder s) {
            // The cache is selected and the status file merged before the sync task is started, so
            // the task works on those records; the task runs on a background thread and reads this
            // activity's fields directly.
            Audio199408.this.audioCacheService = (AudioCacheService) ((ServiceBinder) s).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_STATUS_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio199408.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * File names passed to the playlist manager and to the cache service; the playlist file is
     * used by load, save, expand and the reload intent for download-and-play.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio199408_playlist.json";
    private static final String CACHE_STATUS_FILENAME = "Audio199408_cache.dat";

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the playlist comes from the playlist manager rather than the static resource
     * arrays; it decides whether onStop saves the playlist and onRestart reloads it, and it
     * survives recreation through the state bundle.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Handed to the manager as MAX_AGE_MILLISECS: 86400000 ms is 24 h. onCreate passes 0 instead
     * while track info is showing or being restored.
     */
    private static final long MIN_REFRESH_INTERVAL_MILLISECS = 86400000; // 24 hours

    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it is toggled, so with blinkVisible false the first tick
                // hides the label, the next shows it, and so on; showTimeLabel stops the timer and
                // forces the label visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Captured in onCreateOptionsMenu only for expandable playlists; expanding its action view
     * shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * These flags decide which context menu entries appear and whether selecting them does
     * anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    /**
     * True while the track-info dialog is meant to be shown; it is saved across recreation and
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private void hideRefreshItem() {
        // Collapsing the action view ends the refresh progress, and clearing progressWhenReady
        // stops a later menu creation from showing it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshItem() {
        // Without a menu item yet, the request is recorded in progressWhenReady and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, kept in fields and in the state bundle so the dialog
     * shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose metadata is being fetched; it is non-null while a fetch is in progress and is
     * saved as a Parcelable so the progress dialog can start the fetch again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Compared by hasNewStatus with a live stream's URI; a stream whose URI equals it skips the
     * fetch and shows only its basic info. volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * showTrackInfo and the fallbacks depend on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and reschedules itself only then, so the
     * loop ends on pause or stop; onStop nulls seekBar, which also ends it on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // restart progress updater a second from now
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means no track was
     * requested.
     */
    private int autoPlayIndex = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199408_activity_title);

        // New music control style - inflate just the controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music controls layout; NO_ID leaves the inflated root
        // with the id its layout declares instead of giving it the stub's inflated id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedRootView = stub.inflate();
            if (inflatedRootView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, and every listener is attached behind
        // a null check so a layout without some of these controls still works.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it skips relayout of itself on data changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the value is only for AppConfig.getAppName in the share
        // texts.
        if (appNameResId == -1) {
            appNameResId = AppConfig.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState;
        // restoringTrackInfo also becomes true when a fetch was pending, because the progress
        // dialog will start it again.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title here keeps the label from being blank until the service
            // connects.
            if (statusText != null) setNowPlayingTitle(statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start, so recreating the activity does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no second request is sent; its result
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio199408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199408_track_types, R.array.Audio199408_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal start the saved playlist is loaded with a maximum age of 86400000
                // ms; while track info is showing or a fetch is being restored, 0 is passed
                // instead.
                loadPlaylistFromDisk(!showingTrackInfo && !restoringTrackInfo ? MIN_REFRESH_INTERVAL_MILLISECS : 0L);
            } else {
                // use static playlist files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio199408/playlist_9";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio199408_track_files,
                        R.array.Audio199408_track_titles, R.array.Audio199408_track_descriptions,
                        R.array.Audio199408_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.playOrder = getPlaylistMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation both flags already
                // came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199408_track_types, R.array.Audio199408_track_files);
            }
            // Shows the refresh progress again if an expansion started before recreation is still
            // running.
            if (Audio199408_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 selects the primary color from the toolbar theme instead of a swatch color.
        applyToolbarColors(-1);
    }

    /**
     * toolbarPrimary -1 means take the color from the toolbar theme; if no toolbar theme exists
     * either, primaryColor keeps its previous value. Transport buttons, title and time labels get
     * primaryColor, while the shuffle and repeat indicators get secondaryColor, which
     * updateShuffleButton and updateRepeatButton switch to primaryColor when a mode is active.
     */
    private void applyToolbarColors(int toolbarPrimary) {
        if (toolbarPrimary == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = toolbarPrimary;
        }
        // Without a toolbar theme the secondary color simply equals the primary one.
        secondaryColor = primaryColor;

        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the controls bar keeps its current
        // background; the text color is passed on and -1 again falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) controlsBar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get latest player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Create & bind the service, but don't start playback yet
        if (!serviceBound && !bindPending) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound without a start request, so it exists as long as this
            // binding or other clients keep it alive.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receivers.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Broadcasts sent while the activity was stopped were not received, so the playback UI is
        // rebuilt from the service on every start.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed: an EXPANDED status expands the playlist
        // again and SAVED reloads it with the 24 h maximum age; any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            final PlaylistStatus status = Audio199408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromDisk(MIN_REFRESH_INTERVAL_MILLISECS);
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
        // The first fully visible row is stored each time the activity pauses and is scrolled back
        // to by refreshPlaylistView.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, because expandPlaylist
        // already asks the manager to save after expanding.
        if (playlistExpandable && !Audio199408_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }
        // The sync task is cancelled here; a new one starts when the cache service connects again.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only a bind request was sent, because bindService registers the
        // connection right away.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these views forces fresh lookups after restart, and the null seekBar stops
        // progressUpdater on its next tick.
        trackTitleView = null;
        seekBar = null;
        // Stopping the refresh progress here also clears any deferred request, so a later menu
        // creation does not show it.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled so no task keeps working for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // The blink timer is stopped so it does not keep toggling the label after destruction.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running; onCreate reads it back and then treats the start
        // as restoring track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise no value is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved state is already read in onCreate, so only the superclass restore runs here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The manager is seeded with a playlist that carries only the id, load mode and stored
        // modes; the EXPAND request names the resource arrays from which it fills the tracks, then
        // saves the result because SAVE_AFTER_EXPANDING is true. The outcome arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast, either of which hides the progress shown here.
        Intent picintent = new Intent("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199408_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199408/playlist_9";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio199408_PlaylistManager.setCurrentPlaylist(expander.build());

        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199408_track_files);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199408_track_titles);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199408_track_descriptions);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199408_track_types);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(picintent);
        showRefreshItem();
    }

    private void refreshPlaylistView() {
        // The adapter is created on first use and afterwards only receives the new playlist, so
        // the RecyclerView keeps one adapter for its lifetime.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio199408));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by onPause before any autoplay decision.
        restoreListPosition();

        // handle any pending track request, or autoplay
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a track of this playlist that is paused or playing is not restarted. For example,
            // with the service paused on another playlist and autoPlayIndex 3, track 3 starts;
            // with the service playing anything, nothing starts. The request is cleared either
            // way.
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Handle play button press for a list item
     *
     * @param index - track selected by click
     */
    @Override
    public final void onItemClicked(final int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index before looking up the row, so the playlist already points
     * at the chosen track when it is handed to the service; nothing else happens unless the
     * adapter returns an item and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (selectedItem != null && audioService != null) {
            // The service receives the whole playlist, starts from position 0 and does not
            // auto-resume an earlier track; the play intent then names the track by index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // pass the index of the track to be played
            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the title view is looked up again on the next title update.
            trackTitleView = null;
            // If the service is not connected, the same play intent is used to bind, and the UI
            // update then happens in onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update activity UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named file shared by all instances, unlike getPreferences, which holds this activity's
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences; commit
     * writes synchronously so the stored mode is current before getRepeatMode reads it again.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist each time; choosing SEQUENTIAL only
     * changes the play order field.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist drmPlaylist = null;
        if (audioService != null) {
            drmPlaylist = audioService.getPlaylist();
        }
        if (drmPlaylist != null) {
            drmPlaylist.playOrder = mode;
            // The service's playlist is shuffled only when there is no activity playlist or
            // hasSameOrder reports that its order differs from the activity playlist's.
            if (mode == Playlist.PlayOrder.SHUFFLE && (playlist == null || !drmPlaylist.hasSameOrder(playlist))) {
                drmPlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns a mode whenever preferences are available, defaulting to OFF when
        // nothing is stored, so the playlist and service fallbacks apply only if preferences
        // cannot be opened.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // use the default if no other value exists
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlayOrder getPlaylistMode() {
        // Same order of sources as getRepeatMode: stored preference first (SEQUENTIAL when unset),
        // then playlist, then service, then SEQUENTIAL.
        Playlist.PlayOrder mode = loadPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                // use the default if no other value exists
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name, so only names written by setRepeatMode may be stored under this key.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlayOrder loadPlaylistMode() {
        Playlist.PlayOrder playOrder = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            playOrder = Playlist.PlayOrder.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        return playOrder;
    }

    /**
     * Reads the row index saved by saveListPosition from the activity's default preferences; 0
     * when none was saved.
     */
    private void restoreListPosition() {
        // restore list position
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int listIdx = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIdx);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // the restore scrolls to the top.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Playback state and current index are stored beside the list index whenever a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an always-visible action with its icon, or removed entirely when
        // shareVisible is false.
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item; a progress request made before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                // The radio item follows the stored play order: SEQUENTIAL checks shuffle off, and
                // any other order checks shuffle on.
                final MenuItem item = submenu.findItem(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // The default case falls through to OFF, so an unknown mode checks repeat off.
                switch (mode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = submenu.findItem(menuItemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled stays false for repeat items when there is no playlist, so those clicks reach
        // the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            // Shuffle changes apply even before any playlist is loaded; the stored mode is then
            // used when the playlist is built.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.share: {
                String stringToShare = "";
                // Prefers the service's now-playing text, unless it is empty or the no_track text,
                // and appends the track URI for remote items; for example a remote track yields
                // the listening_to text followed by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        stringToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (stringToShare.length() > 0) stringToShare += " ";
                        stringToShare += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity playlist's current item is described
                    // instead.
                    final AudioItem item2 = playlist.getCurrentItem();
                    stringToShare = describeTrack(item2);
                }
                // Falls back to a listening_to text naming the app when no track text was found.
                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Only shows a message that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio199408.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so the expanded playlist scrolls back to the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stops through the service's own stop action when the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist counts as the same as this activity's; the UI code
     * uses it to ignore service state that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the track index, which onContextItemSelected reads back.
     * Invalid indexes get no entries at all.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if ((item) != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 goes to the superclass, and unknown groups also fall
        // through to it.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // The item is stored in pendingItem before the progress dialog is shown, because
                // onPrepareDialog starts the metadata fetch from it.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.pendingItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Without permission to write system settings the request goes through the
                        // system settings screen first, and onActivityResult retries it with the
                        // stored values.
                        if (canWriteSettings()) {
                            handleSoundRequest(1, trackIndex);
                        } else {
                            handleWriteSettingsRequest(1, trackIndex);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(2, trackIndex);
                        } else {
                            handleWriteSettingsRequest(2, trackIndex);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(3, trackIndex);
                        } else {
                            handleWriteSettingsRequest(3, trackIndex);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        StringBuilder messageText = new StringBuilder();
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                messageText.append(describeTrack(selectedItem));
                                // describeTrack's text is used; the app-name text is the fallback
                                // only if that comes back empty.
                                if (messageText.length() == 0) {
                                    messageText.append(getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId)));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText.toString());
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                }
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only cacheable tracks that are not live streams can be downloaded.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent and the load
                            // PendingIntent distinct from each other and from earlier ones, so
                            // flag 0 does not reuse an older intent with stale extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio199408_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads the playlist from its file travels
                            // inside the play intent beside the playlist id, the manager prefix
                            // and the title.
                            Intent loadIntent = Audio199408_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound service receives the play PendingIntent with the
                                // download; otherwise the same request is sent as a DOWNLOAD
                                // intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same eligibility as download-and-play but without any play intent; AUTOPLAY is
                // false in the intent fallback.
                case 12: // download
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel
                    // Cancelling needs the bound cache service; no intent fallback exists for it.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Both play entries start the track through playTrack; the service decides the
                // source.
                case 14: // play (online)
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play (cache)
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the track is the current one of the playlist
                    // the service is playing, so acting on another row does nothing.
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, playback seeks to 0 and the stored cache progress
                        // is reset; for another track only the stored progress is reset, which
                        // needs the bound cache service. The list is redrawn only if something
                        // changed.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service or, when not bound, through a
                // DELETE intent to the cache service.
                case 19: // delete from cache
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
            }
            // Every listed group reports the selection as handled, including cases that did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request is stored first so the rationale dialog, the permission result and the settings
     * result can finish it later.
     */
    private void handleSoundRequest(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Shows the rationale first when the system recommends it; OK requests the permission,
            // while Cancel, any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio199408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request type 1, 2 or 3 is used as the request code, so
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With the permission already granted, the type maps to the matching RingtoneManager
            // constant and the pending state is cleared right away.
            switch (requestType) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener receives both buttons; it tells them apart by the button id, and dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void handleWriteSettingsRequest(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Opens the system screen where the user allows this app to modify system
                        // settings; the result comes back to onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The work is posted to the handler so dialog changes run on the main thread,
            // whichever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamInfo.empty() is compared by identity and means no stream info; then
                    // only the item title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // A known song title follows the item title after a blank line, for
                        // example a station name, two line separators, then the song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines in order: online or offline (any status other than 0 counts
                        // as online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll offset is reset so new content starts at the top, then the flag is
                    // set before showDialog because onPrepareDialog skips filling when it is
                    // false.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null URI count as new.
     */
    private boolean hasNewStatus(String bad7HtmlString) {
        return bad7HtmlString != null && !bad7HtmlString.equals(lastBadHtml);
    }

    // Called by the track-info helpers, Audio199408PlaylistCallback to ErrorToast.
    void clearTrackInfo() {
        // Drops the reference to the finished metadata task.
        pendingTask = null;
    }

    /**
     * Drops the item whose fetch has finished.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or cancel clears the flag, so recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // An indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // builds a new progress dialog and starts a new fetch.
                        if (Audio199408.this.pendingTask != null) {
                            Audio199408.this.pendingTask.cancel(true);
                            Audio199408.this.pendingTask = null;
                            Audio199408.this.pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its text is non-empty, otherwise all three are
            // hidden.
            final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            final View albumDivider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            final View yearDivider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; the restored
                    // offset is applied only when a description is shown.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch starts here, because this runs each time the progress dialog is shown,
            // including after recreation with a restored pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata only when hasNewStatus is true;
                    // otherwise the dialog shows the basic info right away.
                    if (hasNewStatus(item.uri)) {
                        pendingItem = item;
                        final MetadataFetchTask.DownloadCallback listener = new Audio199408PlaylistCallback(this, item);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoListener listener = new Audio199408TrackInfoCallback(this, item);
                    // Tracks stored as assets are read through an asset file descriptor; other
                    // tracks are read by their URI as a file path.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            final String assetsPrefix = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name, for
                            // example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder leaves the name unchanged.
                            if (assetsPrefix != null && !"".equals(assetsPrefix)) {
                                filename = assetsPrefix + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio199408TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed after the current show has
                // finished, and a toast tells the user.
                if (handler != null) {
                    handler.post(new Audio199408ErrorToast(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the write-settings screen is handled here; the sound request is
        // retried when both pending values are set and the permission is now granted, and
        // discarded otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleSoundRequest(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        if (telephonyManager == null) return true;

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index with an
     * item, not a live stream, telephony for ringtones; each failure shows its own toast and ends
     * the request.
     */
    private void setAsSound(final int trackIndex, final int type) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio199408.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio199408.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual change happens in SetRingtoneService, which receives the item,
                    // the playlist folder and the RingtoneManager type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(Audio199408.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio199408.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio199408.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isStorageMounted() {
        // Only the fully mounted state counts; read-only storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code that marks the write-settings screen's result in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Builds "title (album, artist, year)" leaving out missing parts, for example title "Song",
     * album "Live" and artist "Band" give "Song (Live, Band)" and artist "Band" alone gives "Song
     * (Band)". Remote tracks get a space and their URI appended.
     */
    private String describeTrack(final AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the URI is used, or an empty string when the URI is missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else text = "";
            }
        } else text = "";
        // The text is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handle click player buttons
     *
     * @param forView
     */
    @Override
    public void onClick(View forView) {
        // A null view is ignored; all playback actions go to the service as intents and need it to
        // be bound.
        if (forView != null) {
            switch (forView.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the activity's playlist to the service and asks for its
                        // current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist it moves tracks itself; otherwise only
                    // the local current index moves and the list is redrawn, without starting
                    // playback.
                    if (isPlayingPlaylist()) {
                        final Intent playIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio199408.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        final Intent playIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio199408.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two orders: SEQUENTIAL goes to SHUFFLE and any other
                    // order goes to SEQUENTIAL, with a confirmation toast.
                    if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    final Playlist.RepeatMode mode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each step.
                    switch (mode) {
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
                    break;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's state never changes this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button and clears the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        showTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setNowPlayingTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's title and the pause button while the
                        // position is reset to 0:00.
                        if (audioService != null) setNowPlayingTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        showTimeLabel();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing rebuilds the UI from the service, which also restarts the
                        // once-a-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        showTimeLabel();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking of the time label.
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions sent by the service move the seek bar and label; a missing extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; while the service is stopped and the
                // label shows something other than no_track, the title is blanked instead.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setNowPlayingTitle(newTitle);
            } else if ("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
                if (errorMessage != null) {
                    setNowPlayingTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or its playlist counts as the same as the old one.
                boolean match = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and written into the loaded playlist, so a
                // loaded file cannot override the user's current settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayOrder playMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio199408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;
                    // The service may keep its current track while taking the new playlist; the
                    // view then shows it and the indicators are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    // Saved back so the file holds the playlist with the current modes.
                    savePlaylistToDisk();
                    // A matching service receives the new instance and restarts from position 0.
                    if (match) {
                        // if new playlist matches the old one, update service for new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // The blink is started for a service already paused on this playlist, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist means it is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, since the
                // expansion request already asked the manager to save; the refresh progress is
                // hidden afterwards.
                boolean match = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayOrder playMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio199408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());
                    if (match) {
                        // if new playlist matches the old one, update service for new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // hiding the refresh progress.
                final String status = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (status == null) return;

                final PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                switch (newStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every cache broadcast, whatever its action, redraws the whole list rather than one row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, newPlaylist is handed over directly; otherwise
        // Playlist.prepareComparison runs before matches compares the service's playlist with the
        // activity's playlist field.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // If the service plays a playlist that neither matches nor counts as the same
                    // as the new one, it is left alone and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item agrees with the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. For example, an index of -1 with the
                    // current item's URI found at position 2 gives 2, and an index that is still
                    // invalid leaves newPlaylist's own index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTime(String totalTimeText) {
        // The view is looked up only once and then cached; a layout without it is skipped.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setNowPlayingTitle(String titleText) {
        // The text is stored even when no title view exists, so it is saved and restored with the
        // state.
        statusText = titleText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist; otherwise
            // everything is reset to 0:00 and the no_track title.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // on the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The service title is copied only when no title is shown yet, so an error or
                    // stream title already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setNowPlayingTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling only while playing; progressUpdater stops
                    // itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // no media loaded
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; dragging seeks only while the service
                // plays this playlist, but the label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio199408.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setNowPlayingTitle(getString(R.string.no_track));
                showTimeLabel();
                // Rows are redrawn so none of them keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylistFromDisk(final long refreshIntervalMillis) {
        Intent picintent = new Intent("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.action.LOAD", null,
                this, Audio199408_PlaylistManager.class);
        // The saved playlist is loaded only if not older than the given age; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMillis);
        startService(picintent);
    }

    private void savePlaylistToDisk() {
        Intent picintent = new Intent("com.mivorio.dev658544.app673735.Audio199408.PlaylistManager.action.SAVE", null,
                this, Audio199408_PlaylistManager.class);
        picintent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        // The intent carries only the file name, so the manager's current playlist is set before
        // the save is started.
        Audio199408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(picintent);
    }

    private void updatePlayPauseVisibility(boolean statePlaying) {
        // The pause button shows only when playing and the playlist is this activity's; otherwise
        // the play button shows, so with both views found exactly one is visible.
        boolean same = (statePlaying && isPlayingPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (same) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (same) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(final Playlist.PlayOrder playMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Shuffle on tints the indicator with primaryColor; every other order shows the
            // shuffle icon in secondaryColor.
            switch (playMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(final Playlist.RepeatMode mode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
            // primaryColor; OFF and any other mode use the plain icon in secondaryColor.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showMessage(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTimeLabel() {
        // Stops the blinking and forces the time label visible; it does nothing if the label has
        // not been looked up yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache records of the playlist's tracks with the files on disk and with the
     * service's playback, in the background; it returns whether any record changed so
     * onPostExecute can redraw the list. Its activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199408 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updateNeeded = false;
            if (playlist != null) {
                if (activity.audioCacheService != null) {
                    // canUseCache holds NetworkState.isAvailable() and is part of every file check
                    // below, so when it is false each cached test comes out false; isOnline holds
                    // NetworkState.isAutoDownloadEnabled() and gates the queued downloads.
                    final boolean canUseCache = NetworkState.isAvailable();
                    final boolean isOnline = NetworkState.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        final boolean playlistIsPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When another playlist is playing, an empty item stands in for the
                        // current one, so isSameTrack matches no row.
                        final AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int playlistCount = playlist.size();
                        for (int i = 0; i < playlistCount; i++) {
                            // Checked for each track so cancelling in onStop stops the loop early.
                            if (isCancelled()) break;
                            final AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                final String key = item.uri;
                                final boolean isPlaying = item.isSameTrack(currentItem);
                                if (activity.audioCacheService.isTracked(key)) {
                                    boolean changed = false;
                                    final CacheItem cItem = activity.audioCacheService.getCacheItem(key);
                                    // A record marked cached whose file is missing is unprotected;
                                    // a DOWNLOADED record is protected when its file exists and
                                    // reset to NONE when it does not.
                                    if (cItem.cached == true) {
                                        boolean cached = canUseCache && activity.audioCacheService != null
                                                && cItem.fileName != null && cItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cItem.fileName))).exists();
                                        if (!cached) {
                                            activity.audioCacheService.setProtected(key, false);
                                            changed = true;
                                        }
                                    } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean cached = canUseCache && activity.audioCacheService != null
                                                && cItem.fileName != null && cItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cItem.fileName))).exists();
                                        if (cached) {
                                            activity.audioCacheService.setProtected(key, true);
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState status = cItem.state;
                                    // Queued tracks are downloaded only when auto download is
                                    // enabled and the track is cacheable and not a live stream.
                                    if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                        // A record still marked PLAYING or STREAMING that is not
                                        // the current track becomes STOPPED.
                                        if (!playlistIsPlaying || !isPlaying) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                    if (changed) {
                                        // finished downloading or caching, or was playing but isn't any more
                                        updateNeeded = true;
                                    }
                                }
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (playlistIsPlaying && isPlaying) {
                                    boolean changed = false;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                    if (changed) {
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // no audio service
                        int playlistCount = playlist.size();
                        for (int i = 0; i < playlistCount; i++) {
                            if (isCancelled()) break;
                            final AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                final String key = item.uri;
                                if (activity.audioCacheService.isTracked(key)) {
                                    final CacheItem cItem = activity.audioCacheService.getCacheItem(key);
                                    boolean changed = false;
                                    if (cItem.cached == true) {
                                        final boolean cached = canUseCache && activity.audioCacheService != null
                                                && cItem.fileName != null && cItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cItem.fileName))).exists();
                                        if (!cached) {
                                            activity.audioCacheService.setProtected(key, false);
                                            changed = true;
                                        }

                                    } else {
                                        // Without the service, records that are neither cached nor
                                        // DOWNLOADED are skipped, and no playback states are
                                        // updated.
                                        if (cItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                        final boolean cached = canUseCache && activity.audioCacheService != null
                                                && cItem.fileName != null && cItem.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(cItem.fileName))).exists();
                                        if (cached) {
                                            activity.audioCacheService.setProtected(key, true);
                                        } else {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    if (changed) {
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected void onPostExecute(Object results) {
            final boolean updateNeeded = ((Boolean) results).booleanValue();
            // Runs on the main thread; nothing is redrawn after cancellation, when nothing
            // changed, or when the RecyclerView is gone.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    void trackScrollReset() {
        // Resets the saved offset so a newly filled track-info dialog opens at the top.
        trackInfoScrollY = 0;
    }
}
