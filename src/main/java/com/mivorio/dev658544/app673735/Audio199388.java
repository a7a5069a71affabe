/*
 * Runs an Android screen that lists one audio playlist with player controls, driving playback
 * through a bound AudioService while an AudioCacheService tracks each track's download state.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio199388_PlaylistManager to load or expand it, and that service answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers; onStop saves, unbinds and unregisters them. The playlist, audioService and
 * audioCacheService fields are shared by the UI handlers, the receivers and the background
 * CacheSyncTask, while repeat and shuffle settings persist in shared preferences.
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

public class Audio199388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker instance is shared by every instance of this activity because the field is
     * static; isParentReachable passes it this activity and the fixed key "material" and returns
     * whatever it reports.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }
    /**
     * Supplies the candidate parent activity class names from the activity_000_classes string
     * array resource, for the MivorioActivity base class to use.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The analytics title comes from the same string resource that onCreate shows as the toolbar
     * title, so the two agree.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199388_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar palette result. An rgb of -1 means no swatch, so the controls keep
     * their current background, while the control tints are recomputed in both cases; a
     * bodyTextColor of -1 makes applyControlColors fall back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            this.swatchColor = rgb;
            // The lookup can return null when the controls layout was not inflated, for example
            // when onCreate hid the stub, hence the check.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyControlColors(bodyTextColor);
    }

    // App Bar
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it after creating the item and starts the spinner then. It is also saved and restored
     * with the instance state, so a recreation keeps the spinner pending.
     */
    private boolean startProgressWhenReady;
    /**
     * Last toolbar swatch color applied to the controls background; it changes only when a real
     * swatch, not -1, arrives.
     */
    private int swatchColor;

    // Player UI
    private boolean ringtoneEnabled = true;
    /**
     * These flags, from ringtoneEnabled through shareMenuEnabled, decide which entries
     * populateContextMenu adds and whether onContextItemSelected and onCreateOptionsMenu act on
     * them. Nothing in this class assigns them after initialization, so they stay true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies; starting false means the first tick hides the
     * current time, the second shows it again, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * showStreamInfo and the track-info error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Cached seek bar. updateSeekBar looks it up again on each call and onStop clears it, which
     * also ends the progressUpdater loop, because that loop stops rescheduling once the field is
     * null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Text last shown in the track title view, kept so it survives recreation through the instance
     * state and so checks can compare it with the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started when playback is paused (on service connect, on a Paused broadcast or after a
     * playlist load) and stopped by stopBlinking or onDestroy, making the current time flash while
     * paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time display while paused
            if (currentTimeView != null) {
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
     * Keeps the seek bar and elapsed time in step with the service: each run reads the position,
     * updates both views and, while the service reports playing, schedules itself again one second
     * later. The loop ends by itself once playback stops, the service field is cleared or onStop
     * drops the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar receives that value
                    // unchanged while the time text falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // update once per second while playing
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view's message queue;
                        // updateSeekBar starts the first run the same way.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance on connect or
     * by the manager's playlist after a load or expand, and it is what savePlaylist writes to
     * Audio199388_playlist.json.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background pass that reconciles cache records with the playlist; created each time the cache
     * service connects and cancelled in onStop.
     */
    private Audio199388.CacheSyncTask cacheSyncTask;

    // Audio
    int appNameResId = -1;
    /**
     * Sound action code (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
     * groups) and the row index waiting on a permission prompt; -1 in either means nothing is
     * pending. The dialog listeners and the permission and activity-result callbacks read these
     * fields to continue the chain.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bind request in
     * flight, so onStart does not call bindService again before the connection callback arrives.
     * onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect this callback stores the service, refreshes the seek bar, resumes blinking if
     * this playlist is paused, reconciles the playlists, runs any pending auto-play and finally
     * syncs both indicators. The seek bar is refreshed before the service is handed a playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below guard every later
            // step against a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Paused playback of this same playlist restarts the blink at once instead of waiting
            // for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Set the playlist if there isn't one in the audio service yet.
            if (playlist != null && audioService != null) {
                // Check if there is already a playlist in the audio service
                Playlist asPlaylist = audioService.getPlaylist();

                // An absent or empty service playlist is replaced by this one, with start position
                // 0 and auto-resume off.
                if (asPlaylist == null || asPlaylist.size() == 0) {
                    // Hook them up
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // See if the audio service already plays this playlist
                    if (playlist.isSamePlaylist(asPlaylist)) {
                        // Yes, then hook it up
                        playlist = asPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Alert the list to the new playlist
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(asPlaylist);
                        }
                    }
                }

                // If there is a pending track to play, do it now
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle mode
            updateShuffleIndicator(getPlayOrder());

            // Set the repeat mode
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks audioService for null still reaches it after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Single reusable toast, so repeated shuffle or repeat taps replace the message instead of
     * queuing toasts.
     */
    private Toast toast = null;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it selects the shared cache file, merges in this screen's own cache file and only
     * then starts a CacheSyncTask; within this class the sync task is created nowhere else.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio199388_cache.dat");

            // The task reads the playlist and both service fields through this reference from its
            // background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio199388.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private CacheRequest cacheRequest;
    /**
     * Tint colors for the controls; these defaults hold until applyControlColors derives new ones
     * from the toolbar theme or a swatch.
     */
    private int accentColorValue = 0xdfffffff;
    private int secondaryColorValue = 0xdfffffff;

    /**
     * True when the resource arrays say the playlist can be expanded through
     * Audio199388_PlaylistManager; it gates the refresh action, the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; consumed either when the
     * service connects or when showPlaylist runs with a connected service.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean autoPlayPending;

    // Other UI
    private int lastRotation = -1;
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * in the next onPause.
     */
    private boolean configChanging;

    // Custom for Music Player
    String trackInfoTitle;
    /**
     * Texts for the track-info dialog (id 2). showStreamInfo or the track-info helpers fill them,
     * onPrepareDialog shows each non-empty one, and all are saved and restored so the dialog
     * survives recreation.
     */
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    private View trackInfoView;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3); it is parcelled into
     * the instance state, and a restored non-null value makes onCreate treat track info as open.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * URI compared by isNewUri: a live stream whose URI equals it is shown with empty stream info
     * instead of starting a new fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Returns the lower-cased type string with an _event suffix, that is audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen: inflates the player controls, wires the buttons and the list, restores
     * saved state, and then either builds the playlist right away from resource arrays or leaves
     * it to Audio199388_PlaylistManager. The services are not bound yet; that happens in onStart,
     * so anything needing audioService waits for the connection callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio199388_activity_title);

        // If necessary, finish inflating the player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; a null lookup means the stub was already inflated or
        // is absent, and setInflatedId(NO_ID) lets the inflated root keep the id from its own
        // layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Connect the play button
        if (playButton == null) {
            // A button may already be cached from an earlier lookup in updatePlayPauseButtons;
            // every click lands in onClick, which switches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Connect the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Connect the previous button
        ImageButton leftButton = (ImageButton) findViewById(R.id.prev);
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }

        // Connect the next button
        ImageButton rightButton = (ImageButton) findViewById(R.id.next);
        if (rightButton != null) {
            rightButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Set up the list
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because this line dereferences the lookup result
        // directly. A fixed size lets RecyclerView skip re-measuring itself when rows change.
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);

        // Set up the app ID
        if (this.appNameResId == -1) {
            // -1 marks the app name resource as not yet resolved; the resolved id is used when
            // building share messages.
            this.appNameResId = AppConfig.getAppNameResId(this);
        }

        // showTrackInfo collects whether track info was open or being fetched before recreation;
        // its only effect is to shorten the playlist load age below.
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            // Save the track info to open
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingTrackInfo is the flag the dialog code and onSaveInstanceState read.
            this.showingTrackInfo = showTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrack counts as showing track info, because the restored progress
            // dialog is prepared again and onPrepareDialog then restarts the fetch.
            if (pendingTrack != null) showTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes
            // this key only then.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplied at once so the title view shows the old status before the service
            // reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restore the refresh action when ready
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefreshAction and playlistExpandable come from the bundle here, so the
            // manager-busy branch below can skip recomputing them.
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        // Check if any parameters were passed in
        Intent callIntent = getIntent();
        // Extras are read only on a fresh start; reading them after recreation would start the
        // auto-play track again from the same intent.
        if (callIntent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = callIntent.getIntExtra("AutoPlayTrack", -1);
            callIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Three paths follow. With the manager idle and the list expandable, a load is requested;
        // with the manager idle and the list not expandable, the playlist is built now from
        // resource arrays; with the manager loading, the playlist arrives later through
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio199388_PlaylistManager.isLoading(this)) {
            // Use the resource arrays
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio199388_track_types, R.array.Audio199388_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: after a recreation with the info dialog open or a fetch pending, the
                // age is 0; otherwise it is 86,400,000 ms. loadPlaylist passes the value to the
                // manager as MAX_AGE_MILLISECS.
                long maxAgeMSecs = (showingTrackInfo || showTrackInfo) ? 0 : 86400000;  // 86400000 = 24 hours
                this.loadPlaylist(maxAgeMSecs);
            } else {
                // A non-expandable list is built synchronously, with the saved play order and
                // repeat mode applied before build(), and shown immediately; onServiceConnected
                // hands it to the service later if the service holds no playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string as expandPlaylist uses, so both paths produce playlists with one
                // id.
                expander.id = "Audio199388/playlist_6";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio199388_track_files, R.array.Audio199388_track_titles, R.array.Audio199388_track_descriptions, R.array.Audio199388_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playOrder = getPlayOrder();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.showPlaylist();
            }
        } else {
            // Get basic playlist info so we can see if we're expandable before getting full details.
            // But don't do this if this activity was recreated - presumably, we already have the right values.
            if (savedInstanceState == null) {
                // Only on a fresh start; a recreated activity already restored both values from
                // the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio199388_track_types, R.array.Audio199388_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the manager is mid-expansion the spinner is requested now; with no menu yet,
            // startRefreshProgress defers it through startProgressWhenReady.
            if (Audio199388_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Enable volume key navigation
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a content ad, if appropriate
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdHelper.loadContentAd(this, contentAdLayout);

        // Check the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyControlColors for theme-derived colors; the toolbar swatch, when it
        // arrives, calls it again with real values.
        applyControlColors(-1);
    }

    /**
     * Computes the accent and secondary tints and applies them: accent to the play, pause,
     * previous and next icons, the title and both time texts, secondary to the shuffle and repeat
     * indicators. With -1 the accent comes from the toolbar theme's primary color, and if no
     * toolbar theme is set the accent keeps its previous value. The secondary color starts as the
     * accent and is refined from the theme when one exists.
     */
    private void applyControlColors(int swatchColorValue) {
        // Get the accent color for list items based on the Toolbar theme
        if (swatchColorValue == -1) {
            int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
                this.accentColorValue = ThemeUtils.getPrimaryColor(toolbarThemeId);
            }
        } else {
            this.accentColorValue = swatchColorValue;
        }

        // Set the secondary accent color
        this.secondaryColorValue = accentColorValue;
        // The theme is looked up again here so the secondary color is derived even when a swatch
        // supplied the accent.
        int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            Context toolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
            this.secondaryColorValue = ThemeUtils.getSecondaryColor(toolbarThemeId, accentColorValue);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColorValue);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColorValue);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatVew = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatVew != null) {
            repeatVew.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(accentColorValue);
        }
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. onStop undoes
     * each step, and the flag and null checks keep a second onStart from binding or registering
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and the result arrives in audioConnection.
            Intent i = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service
        if (!this.cacheBound) {
            // bindService returns whether the bind request was accepted, so cacheBound becomes
            // true before the connection callback runs; cacheConnection sets it again on connect.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null) {
            // Playback events from the audio service: state, now-playing text, position, track
            // changes and errors. AudioServiceReceiver drops all of them while the service is on
            // another playlist.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Set up the ringtone set receiver
        if (setRingtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService, which setAsRingtone starts.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Set up the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Manager results for this screen's playlist: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Set up the audio cache receiver
        if (audioCacheServiceReceiver == null) {
            // Cache status changes, finished downloads and deletions; AudioCacheServiceReceiver
            // answers each one by redrawing the list.
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        // Update UI that gets state from service but is used before service connection is made
        updateSeekBar();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
     * expands again, a SAVED status reloads the file with a 24-hour age limit, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Watch for additions to the explicit playlist.
        // But only if the playlist could be explicit.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio199388_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // refresh from the already expanded playlist
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMSecs = 86400000;  // 86400000 = 24 hours
                this.loadPlaylist(maxAgeMSecs);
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

    /**
     * Persists the list scroll position and current track on each pause so restoreListPosition can
     * return to them, and ends the configuration-change window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list position/playback settings to preferences
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves the playlist when the manager is idle, cancels the cache sync, unbinds
     * both services, unregisters all four receivers and drops the cached seek bar and title view
     * so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Write the current playlist to a file, if appropriate
        if (playlistExpandable) {
            // Skipped while the manager is busy, so a save does not overlap its own load or
            // expansion.
            if (!Audio199388_PlaylistManager.isBusy(this)) {
                this.savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // After cancel(true) AsyncTask calls onCancelled instead of onPostExecute, and the
            // background loop stops at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also runs while a bind is still in flight, which withdraws the pending
            // connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clean up data references
        trackTitleView = null;
        // With seekBar null the progressUpdater stops rescheduling; setStatusText re-finds the
        // title view on its next call.
        seekBar = null;

        // Stop the refresh progress indicator
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels before super: a cancelled task delivers no result to the track-info helpers.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // The blink timer is stopped so it does not keep toggling currentTimeView after
        // destruction.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        this.pendingTrack = null;
        // audioService is dropped only here; onServiceDisconnected and onStop leave it set.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before returning whatever the base class retains.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the track-info dialogs and the refresh spinner need to come back after
     * recreation. The scroll position is read from the live dialog view only while it shows;
     * otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is parcelled only when present, so onCreate reads null and does not
        // treat a fetch as pending.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save the state of the refresh action
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Asks Audio199388_PlaylistManager to rebuild the playlist from the resource arrays and save
     * the result to Audio199388_playlist.json. The manager first receives an empty playlist shell
     * carrying the id, load mode, play order and repeat mode; the filled list comes back through a
     * PLAYLIST_EXPANDED broadcast, and that or an ERROR with ERROR_EXPANDING stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199388_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199388/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell is set before startService, so it is in place when the EXPAND intent is
        // delivered.
        Audio199388_PlaylistManager.setCurrentPlaylist(expander.build());
        // The arrays are passed by resource id together with the file name and the
        // save-after-expanding flag.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199388_track_files);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199388_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199388_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199388_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199388_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the progress indicator
        startRefreshProgress();
    }
    /**
     * Puts the current playlist into the list, creating the adapter on first use, scrolls to the
     * saved position and then consumes any pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different playlist, so playback in any other state is
     * left alone.
     */
    private void showPlaylist() {
        // Nothing can be shown before onCreate has found the list.
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199388);
            trackList.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Set the list position from preferences
        restoreListPosition();

        // Start playing
        if (playlist != null && audioService != null) {
            // If there is a pending track to play, do it now
            boolean isSamePlaylist;
            if (pendingAutoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: AutoPlayTrack 3 with the service paused on this same playlist does not
                // play, and the index is still cleared below, so the request is dropped rather
                // than retried.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // Nothing pending: return without touching autoPlayPending.
                return;
            } else {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }


    /**
     * Row tap from the adapter. Negative positions, which RecyclerView uses for rows no longer in
     * the adapter, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) return;

        this.playTrack(position);

        Audio199388.getAnalyticsEventName();
        Audio199388.this.getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row: records the index in the local playlist, hands the whole
     * playlist to the service and sends its play action with TRACK_INDEX. The index is written
     * before the row lookup, so even a row the adapter cannot return changes the current index.
     * Without a service nothing is sent; with a service that is not bound, it also binds with the
     * same play intent.
     */
    private void playTrack(int position) {
        // Save the current track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter supplies the item; with no adapter, or no item at that position, the method
        // stops here.
        AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : (AudioItem) null;
        if (track == null) return;

        if (audioService != null) {
            // The playlist is handed over first so TRACK_INDEX refers to this list's rows.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start playing from the selected position / track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
            startService(intent);

            // Force refresh of the track title
            trackTitleView = null;

            // If connection has not been established, double-check that it was initiated,
            // just in case that was missed...
            if (!serviceBound) {
                // When the connection is not made yet a bind is requested again; serviceBinding
                // makes onStop unbind it.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the bar is refreshed now, and a later STATE_CHANGED broadcast
                // refreshes it again.
                updateSeekBar();
            }
        }
    }


    /**
     * Repeat and shuffle preferences live in this named file, separate from getPreferences, which
     * holds the list position and current track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies a repeat mode everywhere it is kept, in order: the service, the local playlist, the
     * indicator and the REPEAT_MODE preference. The toast shows only for a non-empty message, so
     * menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save to the audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Save to the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(mode);

        // Save to the preferences
        SharedPreferences updatePreferences = getAudioPreferences();
        if (updatePreferences != null) {
            SharedPreferences.Editor editor = updatePreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Applies a play order to the local playlist and to the service's playlist, which may be a
     * different object. Choosing SHUFFLE shuffles the local list, and shuffles the service list
     * only when there is no local list or hasSameOrder says the two differ. The indicator and the
     * PLAYLIST_MODE preference follow.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String message) {
        // Save to the current playlist
        if (playlist != null) {
            playlist.playOrder = order;

            // Shuffle what we have in the current playlist
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the playlist from the audio service, if appropriate
        Playlist asPlaylist = null;
        if (audioService != null) {
            asPlaylist = audioService.getPlaylist();
        }

        // Update it with the audio service playlist
        if (asPlaylist != null) {
            asPlaylist.playOrder = order;

            // Shuffle what we have in the audio service playlist
            if (order == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !asPlaylist.hasSameOrder(playlist)) {
                    asPlaylist.shuffle();
                }
            }
        }

        // Update the indicator icon
        updateShuffleIndicator(order);

        // Save to the preferences
        SharedPreferences updatePreferences = getAudioPreferences();
        if (updatePreferences != null) {
            SharedPreferences.Editor editor = updatePreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Resolves the repeat mode: the saved preference, defaulting to OFF, comes first; the
     * playlist's own value, then the service's, and finally OFF apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order of sources for the play order, with SEQUENTIAL as the final default.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = loadPlayOrder();
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = this.playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    private Playlist.RepeatMode loadRepeatMode() {
        // Get the current list playback settings from preferences
        SharedPreferences activityPreferences = getAudioPreferences();
        // valueOf needs the stored text to equal a RepeatMode constant name, as setRepeatMode
        // writes it; any other stored text makes it throw IllegalArgumentException.
        return (activityPreferences != null) ? Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.PlayOrder loadPlayOrder() {
        // Get the current list playback settings from preferences
        SharedPreferences activityPreferences = getAudioPreferences();
        // Same rule for PLAYLIST_MODE, which setPlayOrder writes; the default is SEQUENTIAL.
        return (activityPreferences != null) ? Playlist.PlayOrder.valueOf(activityPreferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }


    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
        if (activityPreferences != null) {
            int listIndex = activityPreferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example an empty list or a single row taller than the screen; that case is stored as
            // 0.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
            if (activityPreferences != null) {
                SharedPreferences.Editor activityPreferencesEditor = activityPreferences.edit();
                if (activityPreferencesEditor != null) {
                    activityPreferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored alongside,
                        // under playerState and currentTrack.
                        activityPreferencesEditor.putString("playerState", playlist.playbackState.name());
                        activityPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    activityPreferencesEditor.commit();
                }
            }
        }
    }
    /**
     * Builds the app bar menu: the share action is pinned to the bar or removed according to
     * shareMenuEnabled, and the refresh action is kept only when needRefreshAction is set. Keeping
     * it also records it in refreshMenuItem and starts any spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Construct the options menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // App bar options
        if (this.shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh action if this list is never expandable from
        // an online resource.
        if (!this.needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the current settings each time the
     * menu opens; any order other than SEQUENTIAL counts as shuffle on, and any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the correct shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int toCheck = (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(toCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Show the correct repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int toCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(toCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows a toast; it does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds the shared text. With a service track it is listening_to around the
            // now-playing text, unless that text is empty or the no_track string, then a space and
            // the URI for remote tracks. Without one it is getShareMessage for the playlist's
            // current item. An empty result falls back to listening_to around the app name.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Currently playing
                    String shareSongMessage = audioService.getNowPlayingText();
                    if (shareSongMessage != null && shareSongMessage.length() > 0 && !shareSongMessage.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, shareSongMessage);
                    }

                    // Append the track's address if it can be shared
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentTrack.uri;
                    }
                } else {
                    // Use the current track of the playlist, if any
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = getShareMessage(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop goes to the service as an intent, like play, pause and skip.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; otherwise handled stays false and
            // the base class receives the item.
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
            // The shuffle choices leave handled false, so after the order is applied the item also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;

            // The scroll position is stored first so restoreListPosition can return to it when the
            // expanded playlist is shown.
            case R.id.refresh:
                // Save the current state
                saveListPosition();

                // Reload the full playlist
                expandPlaylist();

                Audio199388.getAnalyticsEventName();
                Audio199388.this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a local playlist exist and isSamePlaylist says the service
     * plays this list; receivers and buttons use it to choose between driving the service and
     * changing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for row menuInfo. Each entry's group id names the action and its
     * item id is the row index, which onContextItemSelected decodes; out-of-range rows get no
     * entries, and the ringtone entry also needs a telephony-capable device.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int menuInfo) {
        if (playlist == null || !playlist.isValidIndex(menuInfo)) {
            return;
        }

        AudioItem lastItem = playlist.getItem(menuInfo);
        if (lastItem != null) {
            menu.setHeaderTitle(lastItem.title);
            // Group 6 is track info; the header falls back to a generic title when the row has no
            // item.
            menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && hasTelephony()) {
            menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row index and the group id the action.
     * Groups 1 to 3 start the sound-setting chain, 4 shares, 6 fetches track info, 11 to 13 and 19
     * manage the cache, 14 and 15 play, and 16 to 18 control the current track. Known groups
     * return true even when their conditions stop them; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int lastTrack = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (lastTrack == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Setting a sound needs two grants, writing system settings first and then
                    // external storage. When settings can already be written the storage step
                    // starts at once; otherwise the settings screen is opened and onActivityResult
                    // continues the chain.
                    if (canWriteSettings()) {
                        this.requestStoragePermission(1, lastTrack);
                    } else {
                        this.requestWriteSettingsPermission(1, lastTrack);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(2, lastTrack);
                    } else {
                        this.requestWriteSettingsPermission(2, lastTrack);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(3, lastTrack);
                    } else {
                        this.requestWriteSettingsPermission(3, lastTrack);
                    }
                }
                break;

            // Share builds the text with getShareMessage; an absent playlist or row shows an error
            // toast instead of starting the share activity.
            case 4:
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareSong = this.playlist.getItem(lastTrack);
                        if (shareSong != null) {
                            String shareMessage = getShareMessage(shareSong);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Track info takes two steps: the track is remembered in pendingTrack and progress
            // dialog 3 is shown, and onPrepareDialog for that dialog starts the fetch.
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(lastTrack);
                    if (track != null) {
                        this.pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: a PendingIntent for the audio service's PLAY action is handed to
            // the cache service along with the download request. Only cacheable tracks that are
            // not live streams qualify.
            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem downloadTrack = this.playlist.getItem(lastTrack);
                    if (downloadTrack != null && downloadTrack.isCacheable() && !downloadTrack.type.isLiveStream()) {
                        // Each PendingIntent in this branch gets its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadTrack.title;
                        Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", lastTrack);
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix, the title when non-empty and a PendingIntent wrapping the
                        // manager's load intent for Audio199388_playlist.json.
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199388_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio199388_PlaylistManager.loadIntent(this, "Audio199388_playlist.json");
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadTrack.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", downloadTrack.uri);
                                downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            Audio199388.getAnalyticsEventName();
                            Audio199388.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Queue download
                if (this.playlist != null) {
                    AudioItem queueTrack = this.playlist.getItem(lastTrack);
                    // Queue download applies the same cacheable, non-live rule; the fallback
                    // intent sets AUTOPLAY false.
                    if (queueTrack != null && queueTrack.isCacheable() && !queueTrack.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(queueTrack.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", queueTrack.uri);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancel needs the bound cache service; there is no intent fallback for it.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelTrack = this.playlist.getItem(lastTrack);
                    if (cancelTrack != null) {
                        this.audioCacheService.cancelDownload(cancelTrack.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                this.playTrack(lastTrack);

                Audio199388.getAnalyticsEventName();
                Audio199388.this.getActivityTitleForAnalytics();
                break;

            case 15: // Select Track
                this.playTrack(lastTrack);

                Audio199388.getAnalyticsEventName();
                Audio199388.this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16: // Pause
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(lastTrack)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(lastTrack)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Reset rewinds: for the current track of this playlist the service seeks to 0 and the
            // cached progress is cleared; for any other row only the cached progress is cleared,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18: // Reset
                if (this.audioService != null && this.playlist != null) {
                    boolean stateChanged = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(lastTrack)) {
                        // This is the current track, set the playback position to zero
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(lastTrack), 0);
                        }
                        stateChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(lastTrack), 0);
                        stateChanged = true;
                    }

                    // Redisplay the list
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service when available, otherwise a DELETE intent.
            case 19:    // Delete cached file
                if (this.playlist != null) {
                    AudioItem nextTrack = this.playlist.getItem(lastTrack);
                    if (nextTrack != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(nextTrack.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", nextTrack.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of setting a sound: records the action and row, then ensures
     * WRITE_EXTERNAL_STORAGE. When already granted it sets the sound at once; otherwise it shows a
     * rationale dialog or requests directly, and onRequestPermissionsResult finishes the job.
     * Action codes map to sound types 1 to 1, 2 to 2 and 3 to 4.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        // Save the information about the file to set
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = itemId;

        // Check permissions
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only on OK; the negative button,
                // back or an outside touch clear the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode recorded above
                                // when OK is pressed.
                                ActivityCompat.requestPermissions(Audio199388.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted, just do the task
            switch (requestCode) {
                // Example: context group 3 (alarm) arrives as requestCode 3 and becomes sound type
                // 4, which getSoundTypeName names as the alarm sound.
                case 1:
                    setAsRingtone(itemId, 1);
                    break;

                case 2:
                    setAsRingtone(itemId, 2);
                    break;

                case 3:
                    setAsRingtone(itemId, 4);
                    break;
            }

            // All done
            pendingRequestCode = -1;
            // Cleared after the direct path so a later permission callback finds nothing pending.
            pendingRequestTrack = -1;
        }
    }

    /**
     * Shows a two-button dialog; one listener serves both buttons and switches on the button id,
     * and a separate listener handles cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener).create();

        builder.show();
    }

    /**
     * Receives the storage permission answer for request codes 1 to 3 and, when granted, sets the
     * pending row's sound with the mapped type. The pending fields are cleared after every result,
     * granted or not, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * First step of setting a sound when system settings cannot be written yet: records the action
     * and row and asks the user to open the system screen for this package. That screen returns
     * through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = itemId;

        // Ask the user to allow changing the system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Before API 23 this returns true without asking; from 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows live-stream info after a fetch. It clears the task and pending track at once, then on
     * the main thread removes progress dialog 3, fills the track-info fields and shows dialog 2; a
     * null or empty StreamInfo yields only the title and description.
     */
    void showStreamInfo(final AudioItem finalTrack, final StreamInfo info) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog rather than hiding it, so
                    // the next showDialog(3) creates and prepares a fresh one.
                    removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title Radio and song Tune give Radio, two line separators,
                            // then Tune; without a song title only Radio remains.
                            trackInfoTitle = finalTrack.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = finalTrack.title;
                        }
                        // The stream block has five lines: online or offline from status (any
                        // non-zero value is online), current and unique listeners, peak, maximum,
                        // and bitrate with no trailing separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = finalTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    // A new info dialog opens at the top.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // returns early when it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUri(finalTrack.uri);
                }
            });
        }
    }
    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching and showing empty stream info.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Called by the track-info helpers, Audio199388PlaylistCallback to ErrorToast.
    void clearTrackInfo() {
        // Only drops the task reference; pendingTrack and the dialogs are left to the other
        // helpers.
        this.metadataTask = null;
    }

    void updateTrackInfoViews() {
        // Resets the saved scroll so new info opens at the top.
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Clearing the pending track keeps a later recreation from restarting the fetch in
        // onPrepareDialog.
        this.pendingTrack = null;
    }
    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown
     * while a fetch runs. A managed dialog is created once per id and reused, with onPrepareDialog
     * run before each showing, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the info.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch cancels the progress dialog; removeDialog(3) then
                // discards it so the next request gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       @Override
                                                       public void onCancel(DialogInterface dialogInterface) {
                                                           // Cancelling the progress dialog abandons the fetch:
                                                           // a cancelled task delivers no result.
                                                           if (metadataTask != null) {
                                                               metadataTask.cancel(true);
                                                               metadataTask = null;
                                                               pendingTrack = null;
                                                               removeDialog(3);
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
    /**
     * Fills or starts each managed dialog before it shows. For 2 it writes the title, or a
     * no-title text, and shows artist, album, year, stream info and description, each with its
     * heading and rule, only when non-empty. For 3 it starts the fetch matching the pending track:
     * stream metadata for live streams, asset metadata for bundled files and file metadata
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Returns early when the info is no longer meant to show or the view was never
            // inflated, leaving the dialog as it was.
            if (!this.showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            // The same show-or-hide pattern repeats for album, year, stream info and description,
            // reusing the three view variables.
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is restored only inside the description branch, and it is posted
                    // so it runs after the new text is laid out and the scroll range is known.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem finalTrack = this.pendingTrack;

            if (finalTrack != null) {
                if (finalTrack.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not fetched again; it goes
                    // straight to showStreamInfo with empty info.
                    if (!this.isNewUri(finalTrack.uri)) {
                        this.showStreamInfo(finalTrack, StreamInfo.empty());
                    } else {
                        // Show shoutcast info
                        this.pendingTrack = finalTrack;
                        // pendingTrack stays set while the task runs, so a recreation mid-fetch
                        // brings the progress dialog back and fetches again.
                        MetadataFetchTask.DownloadCallback callback = new Audio199388PlaylistCallback(this, finalTrack);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{finalTrack.uri});
                    }
                } else {
                    this.pendingTrack = finalTrack;
                    // One callback type serves both the asset and the file metadata tasks.
                    TrackInfoListener callback = new Audio199388TrackInfoCallback(this, finalTrack);
                    if (finalTrack.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.metadataTask = task;
                        try {
                            String assetPath = finalTrack.uri;
                            String assetsFolder = this.playlist != null ? this.playlist.folder : null;
                            // Assets open relative to the playlist folder. Example: folder music
                            // and URI a.mp3 open music/a.mp3; a null or empty folder opens a.mp3
                            // as it is.
                            assetPath = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + assetPath : assetPath;
                            // openFd throws IOException for an absent asset or one stored
                            // compressed in the package; either case takes the catch branch.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                // The dialog removal and the title and description are posted,
                                // not run inline, because the dialog is still being prepared.
                                handler.post(new Audio199388TrackInfoFallback(this, finalTrack));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{finalTrack.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // No track to fetch: the progress dialog is removed on the next pass of the
                    // message loop, and a toast tells the user.
                    handler.post(new Audio199388ErrorToast(this));
                }
            }
        }
    }

    /**
     * Continues the sound-setting chain after the write-settings screen (request 50): if writing
     * is now allowed and a request is pending, the storage step runs; otherwise the pending
     * request is dropped. Every result, whatever its code, also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                        this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestTrack);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as telephony-capable unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a null manager counts as capable.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of setting a sound: checks, in order, mounted external storage, a playlist, a
     * valid row, a non-live track and, for sound type 1, telephony, with a toast for the first
     * failure. On success SetRingtoneService receives the track, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names a sound type for toasts: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value throws IllegalArgumentException, for example 3 gives the message Invalid type: 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED, meaning external storage is mounted
        // with read and write access.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for a track, always wrapped in the listening_to string. With a title, any
     * known artist, album and year follow in parentheses, comma-separated, and remote tracks
     * append a space and the URI; without a title the URI alone is used, and with neither the
     * message part is empty.
     */
    private String getShareMessage(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    // Example: title Song, artist Ann, no album and year 1999 give Song (Ann,
                    // 1999); album Hits alone gives Song (Hits).
                    title = details + ")";
                }
                message = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    message = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; registered in onStart
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Any cache broadcast redraws every row, since rows show per-track cache state; the
     * broadcast's contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Turns audio-service broadcasts into UI updates, but only while the service plays this
     * screen's playlist. STATE_CHANGED updates buttons, seek bar, blinking and status and then
     * redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown value makes it throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                switch (state) {
                    case Playing:
                        // updateSeekBar re-reads duration and position and restarts the one-second
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // The status is blanked on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the status shows the service's now-playing text and
                            // the play/pause pair is set as for playing.
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Only the bar and time move here, and both stay unchanged when the seek bar
                    // reference has been dropped.
                    int position = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text arriving while the
                // service is stopped and the status shows something other than no_track becomes an
                // empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the preferred repeat mode and play order, sync it with the service and show
     * it, and LOADED also saves it back. NOT_LOADED triggers an expansion; EXPANDED, and an ERROR
     * carrying ERROR_EXPANDING, stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it already plays this one
                boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The isSamePlaylist test just above runs before playlist is replaced, so it
                // compares against the list that was showing. It is true when a service exists and
                // holds no playlist or this same one; a service on another playlist gives false
                // and keeps its own list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                // With no manager playlist nothing else happens for LOADED.
                Playlist managerList = Audio199388_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylistWithService(playlist);
                    showPlaylist();

                    updateShuffleIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the list back with the preferred repeat
                    // mode and play order applied.
                    savePlaylist();

                    // The service receives the list here only when isSamePlaylist was true;
                    // syncPlaylistWithService above may already have set it.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A list loaded while the service is paused on it restarts the blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it already plays this one
                boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist managerList = Audio199388_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Set the playlist for the audio service, if necessary
                    syncPlaylistWithService(playlist);
                    showPlaylist();

                    updateShuffleIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to offer.
                stopRefreshProgress();
            } else if ("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if (stringExtra != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Routes control clicks by view id. Previous and next go to the service when it plays this
     * playlist and otherwise only move the local current index and redraw. Play hands the service
     * this playlist and its current index; pause and stop are forwarded. The indicators toggle
     * shuffle and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    // Play passes this playlist even when the service was on another one, so
                    // playback switches to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is sent as the playlist reports it, including -1, which the share
                    // action treats as no current track; without a playlist 0 is sent.
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio199388.getAnalyticsEventName();
                    Audio199388.this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
        }
    }

    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists, read in
     * onCreateOptionsMenu and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Start the refresh / progress icon
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view starts its progress display; without the
            // item the request is remembered in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Stop the refresh / progress icon
     */
    private void stopRefreshProgress() {
        // The deferred flag is cleared as well, so a later menu creation does not restart the
        // spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Prepare the seek bar, if available
     */
    private void updateSeekBar() {

        // Connect to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Configures the seek bar for the current situation. If the service plays this playlist
        // the bar is enabled, scaled to the track duration, set to the position and refreshed
        // every second while playing, and user drags seek the service. Otherwise the bar, both
        // times and the buttons are reset, the status shows no_track and the list is redrawn.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the duration reported by the service, so progress values
                    // share units with getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The status is refreshed when the title view is not cached yet, no status is
                    // set, or it still shows no_track; playTrack clears the cached view to force
                    // this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // Restore the progress
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Restore the duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restore the progress timer
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out this activity's own setProgress calls; a drag seeks
                        // the service only while it still plays this playlist, and the time text
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Example: once the service moves to another playlist the bar is disabled at 0,
                // both times read 0:00 and the status reads no_track.
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                // Refresh the list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio199388_playlist.json with an age limit in milliseconds; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.action.LOAD", null, this, Audio199388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199388_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.action.SAVE", null, this, Audio199388_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199388_playlist.json");
        // The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so
        // it is in place when the manager handles the request.
        Audio199388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Shows pause and hides play only when playing is true and the service plays this playlist;
     * every other case shows play and hides pause. Either button is looked up again if it has not
     * been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean paused = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (paused) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (paused) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any
            // other value reset the shuffle icon with the secondary tint.
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleButton != null) {
            // OFF and any other value show the plain repeat icon in the secondary tint; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both ending in the accent
            // tint.
            switch (repeatMode) {
                case OFF:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleButton.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    shuffleButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    shuffleButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleButton.setColorFilter(secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showToast(String message) {
        // Empty or null messages are ignored, matching how the repeat and shuffle setters skip
        // null messages.
        if (message == null || message.length() <= 0) {
            return;
        }

        // Use an existing toast, if any
        if (toast == null) {
            // The toast is created once and then only its text changes, so a new message replaces
            // the one on screen.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Both time setters find their view on first use and keep it; if the view is absent the call
     * does nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    private void setStatusText(String statusText) {
        // The text is recorded even when the title view cannot be found, so it still reaches the
        // instance state.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    private void stopBlinking() {
        // Stops the blink and forces the current time visible, since the blink may have left it
        // hidden; nothing happens while the time view has not been looked up yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the service a new playlist while keeping its place. If the service holds a list that
     * does not match the current one, the new list must be the same playlist or nothing is handed
     * over; the current index is then kept from the service list when its current slot holds the
     * playing item, or else searched in the new list by item and then by URI, and applied if
     * valid. The service's playback state is copied into the new list before hand-over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                Playlist.prepareComparison();
                // When the service list matches the current list the index search is skipped and
                // only the playback state is copied.
                if (!asPlaylist.matches((Object) this.playlist)) {
                    if (!asPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing in the new playlist
                    int currentIndex = asPlaylist.getCurrentIndex();
                    // Example: if index 4 of the service list holds the item the service plays, 4
                    // is applied to the new list; if index 4 holds a different item, the playing
                    // item is located in the new list, say at 6, and 6 is applied.
                    if (currentIndex == -1 || !AudioItem.areSame(asPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist receives the new list directly, with no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Overrides without calling super, so any user-leave handling in the base class does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles each playlist row's cache record with what is on disk and in the player, on a
     * worker thread, and reports whether anything changed; onPostExecute then redraws the list on
     * the main thread. It reads the activity's playlist and service fields directly; the activity
     * creates it only after the cache service connects and cancels it in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio199388 activity;

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // doInBackground returns a boxed Boolean, so the cast holds.
                boolean found = (Boolean) result;
                if (found) {
                    if (activity.trackList != null) {
                        // The cache state of some items changed, refresh the list
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service the pass does nothing and reports no change.
            if (playlist != null && activity.audioCacheService != null) {

                // Network state and the auto-download setting are read once for the whole pass.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean autoDownloadEnabled = NetworkState.isAutoDownloadEnabled();

                boolean isSamePlaylist;
                // With the audio service bound the pass also corrects play states; without it only
                // the file checks in the second loop run.
                if (activity.audioService != null) {
                    isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the nowPlaying value decides
                    // nothing, because each use below also requires isSamePlaylist.
                    AudioItem nowPlaying = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean isNowPlaying = playlistItem.isSameTrack(nowPlaying);

                            // See if there's any kind of record for the item.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem oldItem = activity.audioCacheService.getCacheItem(uri);
                                boolean ready;
                                // A cached record stays protected only when the network is
                                // available and its file exists. Example: a cached track whose
                                // file was deleted, or any cached track while offline, loses
                                // protection and counts as a change.
                                if (oldItem.cached) {
                                    ready = networkAvailable && activity.audioCacheService != null && oldItem.fileName != null && oldItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(oldItem.fileName)).exists();
                                    if (!ready) {
                                        // The downloaded file isn't there anymore
                                        activity.audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (oldItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not marked cached is protected
                                    // when its file is there with the network up, and otherwise
                                    // returned to NONE; either way the list needs redrawing.
                                    ready = networkAvailable && activity.audioCacheService != null && oldItem.fileName != null && oldItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(oldItem.fileName)).exists();
                                    if (ready) {
                                        activity.audioCacheService.setProtected(uri, true);
                                    } else {
                                        // Mark it as available for download again
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = oldItem.state;
                                // QUEUED records are handed to download again when auto-download
                                // is on, provided the track is cacheable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isSamePlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If it's currently playing in this list, make sure it's always set appropriately
                            // Do this last so that the stopped change happens before the playing state gets set
                            if (isSamePlaylist && isNowPlaying) {
                                // Example: the service streaming row 2 of this playlist marks it
                                // STREAMING, playing a local file marks it PLAYING and pausing
                                // marks it PAUSED; a stopped service leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // If the service isn't available, we can only clear some of the item states that are used in the activity UI.
                    int playlistSize = playlist.size();
                    // The same file checks as above, without the play-state corrections, since the
                    // service's state is not available here.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem oldItem = activity.audioCacheService.getCacheItem(uri);
                                boolean ready;
                                if (oldItem.cached) {
                                    ready = networkAvailable && activity.audioCacheService != null && oldItem.fileName != null && oldItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(oldItem.fileName)).exists();
                                    if (!ready) {
                                        // The downloaded file isn't there anymore
                                        activity.audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (oldItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    ready = networkAvailable && activity.audioCacheService != null && oldItem.fileName != null && oldItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(oldItem.fileName)).exists();
                                    if (ready) {
                                        activity.audioCacheService.setProtected(uri, true);
                                    } else {
                                        // Mark it as available for download again
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // changed is boxed to a Boolean for onPostExecute.
            return changed;
        }
    }



}
