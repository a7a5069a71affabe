/*
 * Drives an Android screen that shows one fixed audio playlist. It sends play, pause, stop, seek
 * and skip commands to a bound AudioService and mirrors that service's state back onto a seek bar,
 * two time labels, a title line and the list rows. onCreate either builds the playlist straight
 * from resource arrays or, when those arrays need expanding, asks Audio199365_PlaylistManager to
 * load or expand a saved JSON copy and waits for its broadcast. onStart binds the player and cache
 * services and registers four local broadcast receivers, and onStop tears all of them down again.
 * The fields playlist, audioService and audioCacheService are shared by the receivers, the service
 * connections, CacheRefreshTask and the menu handlers, so most paths check them for null first.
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
 * Implements three listener interfaces so one instance receives button clicks, row taps and row
 * context-menu requests; all three end up in methods below that read the shared playlist field.
 */
public class Audio199365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A single static checker is shared by every instance of this screen; isParentReachable passes
     * it the activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Content view of the track-info dialog (id 2). onCreateDialog inflates it, and both
     * onPrepareDialog and onSaveInstanceState search it again. It stays null until that dialog is
     * first created, which is why each reader checks for null.
     */
    private View trackInfoView;
    /**
     * A value of -1 means the app-name resource is not resolved yet. onCreate fills it once from
     * AppConfig, and the share paths use it for their fallback text.
     */
    int appNameResId = -1;
    private int swatchColor;
    private boolean retainingInstance;
    /**
     * Text and scroll offset for the track-info dialog. They go into the instance Bundle under
     * matching keys and come back out in onCreate, so the dialog content survives a configuration
     * change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
     * onPrepareDialog leaves the views untouched when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value restored from the Bundle counts as an
     * open dialog in onCreate, which changes the max age passed to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is currently running. onDestroy cancels it, as does cancelling the
     * progress dialog, and showTrackInfo drops the reference once results arrive.
     */
    MetadataTask pendingTask;
    private static boolean firstRun = true;
    /**
     * Compared with a live stream's uri in onPrepareDialog; when the two are equal, the network
     * fetch is skipped and empty metadata is shown. It is saved under the Bundle key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is saved in the Bundle, and several paths compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Each receiver below is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so every start registers each receiver once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True when the track resource arrays must be expanded by Audio199365_PlaylistManager. This
     * routes playlist loading through that service and its broadcasts instead of building the
     * playlist inline, and it is kept across recreation in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, playback starts at track 0 once both a playlist and a bound service exist.
     * onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry, kept only when needRefreshAction is set.
     * progressWhenReady records a request to show refresh progress that arrived before the menu
     * existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. It is replaced by the manager's copy on load or expand, and
     * by the service's own instance when the service already plays the same playlist.
     */
    private Playlist playlist;
    private CacheRequest playlistHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no request is pending. The ringtone type is 1 for ringtone, 2 for notification and
     * 3 for alarm, matching both the context-menu group ids and the permission request codes.
     * Together with the track index it survives the detour through the permission prompt or the
     * write-settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index read from the AutoPlayTrack intent extra on a fresh start only. -1 means none,
     * and it is reset to -1 once consumed.
     */
    private int pendingAutoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the control strip. applyThemeColors overwrites both at the end of onCreate
     * and again on every swatch update.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioService and audioCacheService come from the binders in the two ServiceConnections.
     * serviceBound and bindingInProgress together keep onStart from binding twice and tell onStop
     * whether to unbind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingInProgress = false;
    /**
     * Feature switches that decide both which context-menu entries are added and whether the
     * chosen action runs. shareActionEnabled decides whether the toolbar share item is pinned or
     * removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * The overrides below answer fixed configuration questions asked by MivorioActivity: the
     * parent check, analytics labels, toolbar use, window color handling and the layout to
     * inflate.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199365_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, because onStart registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio199365_activity_title);

        // The playback controls sit in a ViewStub, and inflating it here, before the findViewById
        // calls below, is what makes the play, pause, prev, next, shuffle and repeat buttons
        // findable. NO_ID leaves the inflated root with the id from its own layout.
        ViewStub musicViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            musicViewStub.setInflatedId(View.NO_ID);

            View stubView = musicViewStub.inflate();
            if (stubView == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // The null checks mean each lookup runs only once; updatePlayPauseButtons repeats the same
        // lazy lookup in case these fields are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // These four buttons are not kept in fields. onClick tells their clicks apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip a full relayout when rows change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once per instance; the -1 check keeps a value that was already set.
        if (appNameResId == -1) {
            appNameResId = AppConfig.getAppNameResId(this);
        }

        // showingInfo also becomes true when a track-info fetch was in flight at save time, so an
        // interrupted fetch is treated like an open dialog when choosing the reload age below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is written straight into the title view, so the title
            // survives recreation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-progress and expandability flags come back so the menu and the playlist path
            // match the state from before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not pick
        // up AutoPlayTrack a second time.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager service is already loading, no second load is started; the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist instead.
        if (!Audio199365_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199365_track_types, R.array.Audio199365_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // With the track-info dialog open or being fetched, max age 0 is passed. Otherwise
                // a saved copy up to one day old is accepted: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000L * 60L * 60L * 24L;  // one day
                }

                loadPlaylist(maxAgeMillis);

            } else {
                // The playlist is built in place from four parallel resource arrays: files,
                // titles, descriptions and types. The id string is the same one expandPlaylist
                // uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio199365/playlist_0";
                pe = pe.addTracks(this, R.array.Audio199365_track_files, R.array.Audio199365_track_titles, R.array.Audio199365_track_descriptions, R.array.Audio199365_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences, so a rebuilt playlist
                // keeps the user's last choice.
                pe.playOrder = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                // Called at once here because, on this path, no manager broadcast will arrive to
                // attach the adapter.
                refreshPlaylistAdapter();
            }

        } else {
            // Expandability is recomputed only on a fresh start; after recreation, the values
            // restored from the Bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199365_track_types, R.array.Audio199365_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager expands, the refresh item shows progress. If the menu does not
            // exist yet, showRefreshAction defers this.
            if (Audio199365_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * A value of -1 means no swatch text color is given: primary then comes from the toolbar
     * theme, or keeps its previous value when the theme attribute resolves to 0. accentColor
     * starts equal to primary and is replaced by the theme's secondary color, with primary as the
     * fallback.
     */
    private void applyThemeColors(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }

        } else {
            primaryColor = toolbarThemeColor;
        }

        accentColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int defaultColor = accentColor;
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its color with the tint. Play, pause,
        // prev, next and the text labels take primary; shuffle and repeat take accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * A vibrant value of -1 leaves the strip background as it is. The text color is applied either
     * way, and a textColor of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            swatchColor = vibrant;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Lower-cases the fixed prefix, so the result is always audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice. The START action and player type 0 travel with the
        // bind intent.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set straight after bindService, before the connection callback, so onStop
        // unbinds even if the service never connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Player broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
        // track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager broadcasts for load, not-loaded, save, expand and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Cache broadcasts for status change, download and delete; each one triggers a full list
        // redraw.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The UI is refreshed from whatever the service reports. If the service is not bound yet,
        // this shows the idle no_track state until onServiceConnected refreshes it again.
        refreshPlayerUi();
    }

    /**
     * After the activity comes back from stopped, only an expandable playlist is synced again. An
     * EXPANDED status reruns expansion, a SAVED status reloads the saved file with the one-day
     * limit, and any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio199365_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);  // one day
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

        // Runs on every pause, so the list position and the current track are stored even if the
        // process is later killed.
        saveState();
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

        // The playlist is saved before the services are unbound, and only when the manager is not
        // busy with another job.
        if (playlistExpandable && !Audio199365_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Cancelling makes doInBackground stop at its next loop check, and a cancelled AsyncTask
        // skips onPostExecute, so the list is not redrawn afterwards.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while binding is still in progress and clears both flags, so the next
        // onStart binds afresh.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // The cached views are dropped so that refreshPlayerUi and setTrackTitle look them up
        // again. A null seekBar also ends the progressUpdater loop at its next run.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressWhenReady, so a stopped screen does
        // not replay it later.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The pending metadata fetch is cancelled and the blinker stopped before the superclass
        // runs, so neither one calls back into this activity after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The dialog's scroll offset is written only
     * while the dialog is showing and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expand job. A new Playlist with the shared id, automatic load mode and the current
     * modes is handed to the manager through its static setter, while the intent carries the four
     * resource-array ids, the JSON file name and a save-after-expanding flag. The result comes
     * back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh item shows
     * progress until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio199365_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio199365/playlist_0";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.playOrder = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Playlist playlist = pe.build();
        Audio199365_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199365_track_files);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199365_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199365_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199365_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199365_" + "playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. After that it handles pending auto-play, which needs both a playlist and a
     * service.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199365));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without both objects the auto-play request stays pending, and onServiceConnected handles
        // it once the service binds.
        if (playlist == null || audioService == null) {
            return;
        }

        // A track from AutoPlayTrack takes priority over autoPlayPending's track 0. Either one
        // starts only when the service is stopped, or is paused on a different playlist, so
        // playback of this playlist is never interrupted. pendingAutoPlayTrack is consumed even
        // when nothing starts.
        if (pendingAutoPlayTrack >= 0) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                int track = pendingAutoPlayTrack;
                playTrack(track);
            }

            pendingAutoPlayTrack = -1;

        } else if (autoPlayPending) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                int track = 0;
                playTrack(track);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current and continues only when the adapter yields an item there. The
     * service receives this playlist with start position 0 and auto-resume off, and the play
     * action goes out through startService with the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            sendIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
            startService(sendIntent);

            // titleView is cleared so setTrackTitle finds the view again on the next update.
            titleView = null;
            if (serviceBound) {
                refreshPlayerUi();
            } else {
                // When the service is known but not currently bound, the same play intent is used
                // to bind, so onServiceConnected refreshes the UI once the binding completes.
                bindingInProgress = true;
                bindService(sendIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * When the player service connects, the activity takes the service from the binder's
     * reference, refreshes the UI and reconciles playlists. Pending auto-play runs here, because
     * refreshPlaylistAdapter cannot start it without a service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                // A paused service stops the blinking time label that refreshPlayerUi may have
                // just started.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist.
                // Playback is not started; only the start position and auto-resume are set.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and playback state shown in the
                    // rows match the service.
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }

                // AutoPlayTrack wins over the generic flag. Both flags are cleared here so
                // refreshPlaylistAdapter does not start playback a second time.
                int track;
                if (pendingAutoPlayTrack >= 0) {
                    track = pendingAutoPlayTrack;
                    playTrack(track);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    track = 0;
                    playTrack(track);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the current modes once the service is
            // available.
            Playlist.PlayOrder shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only serviceBound is cleared; audioService keeps its reference, and playTrack rebinds
        // when it finds serviceBound false.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file audio_cache.dat, calls loadAndMerge with this screen's
     * Audio199365_cache.dat, then starts CacheRefreshTask to reconcile each track's cache state
     * with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio199365_cache.dat");
            cacheTask = new CacheRefreshTask(Audio199365.this);
            cacheTask.execute();
        }

        // Clears the flag, so the next onStart binds the cache service again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * The mode preferences live in their own private file, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * enum name under REPEAT_MODE with a synchronous commit. A toast is shown only for non-empty
     * text; the menu passes null so the change is silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's copy also takes
     * the new order value, but it is shuffled only when there is no local playlist or hasSameOrder
     * reports that its order differs from the local one.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String statusText) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;

            if (mode == Playlist.PlayOrder.SHUFFLE) {
                boolean isNewPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (isNewPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The stored preference comes first. The fallbacks to the playlist, the service and OFF apply
     * only when loadRepeatModePref returns null, which it does only when getPrefs yields null.
     * With no stored value, the preference default OFF is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the preference default and the
     * last fallback.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder po = loadShuffleModePref();
        if (po == null) {
            if (playlist != null) {
                po = playlist.playOrder;
            } else if (audioService != null) {
                po = audioService.getPlayOrder();
            } else {
                po = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return po;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not the
            // name of a RepeatMode constant.
            return Playlist.RepeatMode.valueOf(temp);
        }

        return null;
    }

    private Playlist.PlayOrder loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            return Playlist.PlayOrder.valueOf(temp);
        }

        return null;
    }

    /**
     * Reads the first fully visible row stored by saveState from the activity's own preferences,
     * defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and 0 is stored instead. playerState and currentTrack are written only
     * when a playlist exists.
     */
    private void saveState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is either pinned to the toolbar with its icon or removed. The refresh item stays only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entry for the current modes is checked. SEQUENTIAL
     * maps to off and any other order to on, while a repeat mode not listed in the switch falls to
     * off through the default label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder orderMode = getShuffleMode();
                int orderItemId = orderMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(orderItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the list position and then rebuilds the playlist from its sources
            // through the manager.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text comes from what the service is playing. The now-playing text is used
            // unless it is the no_track string, and a remote item's uri is appended after a space:
            // a title Song and uri U give listening_to(Song) followed by " U".
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted by
                    // buildShareText instead.
                    text = buildShareText(playlist.getCurrentItem());
                }

                // When no text could be built, the app name is inserted into listening_to.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            // The repeat entries act only when a playlist exists; otherwise the item is passed to
            // the superclass.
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

            // The shuffle entries never set handled, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            // Stop is sent only to a known service, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * True only when both objects exist and isSamePlaylist matches the service's playlist. Most UI
     * updates driven by the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Invalid positions add nothing to the menu. Each entry's item id carries the row position and
     * its group id the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the pair.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        boolean handled = false;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            handled = true;
        }

        if (!handled) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The menu item id carries the playlist position, and an id of -1 goes straight to the
     * superclass. Every handled group returns true, and unknown groups reach the superclass
     * through the default label.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The sound actions pass two gates: write-settings access first, requested through
                // the system screen and resumed in onActivityResult with code 50, then storage
                // permission in requestRingtonePermission.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; preparing that dialog in
                // onPrepareDialog is what starts the actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares one row's text. A missing item or a missing playlist shows its own error
                // toast, and no chooser starts.
                case 4: // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem1 = playlist.getItem(index);
                            if (audioItem1 != null) {
                                String text = buildShareText(audioItem1);

                                boolean textAdded = text != null && text.length() != 0;
                                if (!textAdded) {
                                    text = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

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

                // Builds a PLAY intent for this track and wraps it in a PendingIntent that the
                // cache service fires after the download. A second PendingIntent, wrapping the
                // manager's load intent for the saved JSON, rides inside it. Each PendingIntent
                // takes a fresh request code from RequestCodes.next().
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem1.title;
                            Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199365_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio199365_PlaylistManager.createLoadIntent(this, "Audio199365_playlist.json");
                            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem1.uri, false, true, playPendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem1.uri);
                                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, without autoplay. Live streams and items that are not cacheable
                // are skipped without a message.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null) {
                            if (audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem1.uri);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem1.uri);
                                    startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null) {
                            audioCacheService.cancelDownload(audioItem1.uri);
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if (audioItem1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem1.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem1.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                case 14: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the service's current track on this
                // same playlist; any other row is ignored.
                case 16: // pause
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // When this row is the track being played, the player seeks to 0 and the cached
                // progress is reset. For any other row only the cached progress resets, which
                // needs the cache service. The list then redraws so the row shows the reset.
                case 18: // rewind to beginning
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                updateUi = true;
                            }
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request as pending. Without storage permission it either shows a rationale
     * dialog first or asks directly, and in both cases the sound type 1 to 3 doubles as the
     * request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestRingtonePermission(int which, int item) {
        pendingRingtoneType = which;
        pendingTrackIndex = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button asks for the permission using
                                // pendingRingtoneType, which still equals the sound type passed
                                // in.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio199365.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Any button other than positive, including negative, drops
                                    // the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }

        } else {
            // Permission has already been granted
            switch (which) {
                // With permission already granted, the sound is set at once and the pending pair
                // is cleared right away.
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by its which argument.
     * Back-press or touch-outside cancellation goes to cancelHandler instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 mirror the sound types. An empty grantResults array, from an
     * interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared in every case, including codes passed on to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks again and resumes with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int which, int item) {
        pendingRingtoneType = which;
        pendingTrackIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                            startActivityForResult(i, 50);
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * From API 23 (M), writing system settings needs a grant the user gives on a settings screen;
     * on older releases the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Metadata callbacks call this. The work is posted to the handler, so the dialog calls run on
     * the handler's thread. It closes progress dialog 3, fills the trackInfo fields and shows
     * dialog 2, which onPrepareDialog renders.
     */
    void showTrackInfo(final AudioItem localCopy, final StreamInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        final Runnable r = new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                // For real metadata, the song title follows the item title after a blank line:
                // Radio, two line separators, then Song.
                if (metadata != null && metadata != StreamInfo.empty()) {
                    String lb = System.getProperty("line.separator");
                    String description = metadata.getSongTitle();
                    if (description.length() > 0) {
                        trackInfoTitle = localCopy.title + lb + lb + description;
                    } else {
                        trackInfoTitle = localCopy.title;
                    }

                    // The listener stats become five lines: online or offline (from status != 0),
                    // current and unique listeners, peak, max and bitrate.
                    trackInfoShoutcast =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lb + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lb +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lb +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lb + getString(R.string.metadata_bitrate, metadata.bitrate);

                } else {
                    // Without metadata, only the item title is shown; the empty stats string hides
                    // that section.
                    trackInfoTitle = localCopy.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always blank on this path, so their sections are
                // hidden. The description comes from the item, and the scroll offset starts at the
                // top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = localCopy.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastHtml(localCopy.uri);
            }
        };

        handler.post(r);
    }

    void clearTrackInfo() {
        pendingTask = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * A null uri never counts as different, so it also takes the empty-metadata path in
     * onPrepareDialog. A null lastBadHtml with a non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferentFromLastHtml = html != null && !html.equals(lastBadHtml);
        return isDifferentFromLastHtml;
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once and the framework keeps it until
     * removeDialog is called, while onPrepareDialog runs on every showDialog. That is why content
     * is filled there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (Dialog)new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                          .setView(trackInfoView)
                                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public final void onClick(DialogInterface dialog, int which) {
                                                                  // OK and cancel both clear the flag, so the saved
                                                                  // state no longer marks the dialog as open.
                                                                  showingTrackInfo = false;
                                                              }
                                                          })
                                                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                              @Override
                                                              public final void onCancel(DialogInterface dialog) {
                                                                  showingTrackInfo = false;
                                                              }
                                                          })
                                                          .create();
                break;

            case 3: // progress while fetching track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait cancels the fetch and removes dialog 3, so the next request
                // builds a new one. When no task is running, cancelling does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, each section (artist, album, year, listener stats, description) shows its heading,
     * divider line and text only when its string is non-empty; otherwise all three views are set
     * to GONE. For id 3, preparing the progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog restored without live content is left as inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoArtist);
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoAlbum);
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

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoYear);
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

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoShoutcast);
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

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after layout has measured the new
                    // text. The offset comes from the saved state, or is 0 after a new fetch, and
                    // it is only applied when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
            // Takes a local copy of pendingItem, because showTrackInfo and the cancel paths can
            // clear the field while this runs.
            final AudioItem tempItem = pendingItem;
            if (tempItem != null) {
                String uri = tempItem.uri;
                // For a live stream whose uri equals lastBadHtml, the fetch is skipped and empty
                // metadata is shown. Any other stream gets a MetadataFetchTask that reports to
                // Audio199365PlaylistCallback.
                if (tempItem.type.isLiveStream()) {
                    boolean differentFromLastBad = isDifferentFromLastHtml(uri);
                    if (!differentFromLastBad) {
                        StreamInfo metadata = StreamInfo.empty();
                        showTrackInfo(tempItem, metadata);
                    } else {
                        pendingItem = tempItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio199365PlaylistCallback(this, tempItem));
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] { uri });
                    }
                } else {
                    // Other items read tags from the file itself: assets through an
                    // AssetFileDescriptor, everything else by uri through FileMetadataTask. Both
                    // report to the same listener.
                    pendingItem = tempItem;
                    TrackInfoListener fetchListener = new Audio199365TrackInfoCallback(this, tempItem);

                    if (tempItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fetchListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = tempItem.uri;
                            // Asset names are resolved relative to the playlist folder when one is
                            // set: folder music with uri a.mp3 opens music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });

                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are dropped and a
                            // posted Audio199365TrackInfoFallback takes over for this item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            Runnable r3 = new Audio199365TrackInfoFallback(this, tempItem);
                            if (handler != null) {
                                handler.post(r3);
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fetchListener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] { uri });
                    }
                }
            } else {
                // No item to fetch for. The progress dialog is removed by a posted runnable, after
                // showDialog has returned, and a toast tells the user.
                final Runnable r2 = new Audio199365ErrorToast(this);

                if (handler != null) {
                    handler.post(r2);
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is ignored and
     * canWriteSettings is asked again; if access was granted and a request is pending, the
     * storage-permission step runs, and otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise a device that reports
     * PHONE_TYPE_NONE does not count as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            capable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return capable;
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device is phone-capable. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Produces the title followed by a parenthesised list of artist, album and year joined by ", "
     * in that order. For example, title Song, artist A and album B give "Song (A, B)", and with
     * only album B you get "Song (B)".
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = null;
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = item.title + " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (trackTitle == null) {
                    trackTitle = item.title;
                }

                // Remote items add a space and their uri after the title; local items share the
                // title alone.
                if (item.isRemote()) {
                    text = trackTitle;
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                } else {
                    text = trackTitle;
                }

            } else {
                // With no title, the uri alone is used, and with neither the text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result always passes through listening_to, even when the text is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play resumes at the playlist's current index, or 0 without a playlist. Unlike playTrack,
        // it leaves the auto-resume setting as it is.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                sendIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
                sendIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                startService(sendIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list redraws, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this playlist, and otherwise
            // the local cursor moves with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any order other than SEQUENTIAL counts as
            // on.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
            // state.
            Playlist.RepeatMode orig = getRepeatMode();
            switch (orig) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet,
     * progressWhenReady defers this until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even without a menu, so a deferred request is dropped.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Reads everything back from the service. With this playlist playing, the seek bar's max is
     * the duration and its progress the position, and the time labels use TimeFormatter, showing
     * 0:00 when the service reports -1. Otherwise the bar is disabled and reset, the title shows
     * no_track, the time label starts blinking and the rows redraw.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no view is cached, no text is set, or it
                // still shows no_track, so an error or status text set by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The one-second loop is posted on the seek bar and re-posts itself while
                    // playing, so it ends on its own after a pause or stop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when this playlist is playing. Once the service
            // exists, the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops when the service or the seek bar is gone; onStop clears seekBar, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));

            } else {
                // SeekBar clamps -1 to 0, and the label shows 0:00.
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Asks the manager to load Audio199365_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.action.LOAD", null, this, Audio199365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199365_" + "playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot rather than the intent; only
     * the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.action.SAVE", null, this, Audio199365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199365_" + "playlist.json");
        Audio199365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hide = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the shuffle drawable with the accent tint. Shuffle keeps the current
     * drawable and switches the tint to primary.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) Audio199365.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable
     * and are told apart by accent versus primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) Audio199365.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String textOnToast) {
        if (textOnToast == null || textOnToast.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(textOnToast);
            toast.show();
        }
    }

    /**
     * Both time setters look up their view lazily and do nothing when the strip has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick sets the label's visibility from blinkVisible and then flips the flag. Because
     * blinkVisible starts false, the first tick hides the label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Starts only after the time view has been found once; the label is made visible so blinking
     * begins from the shown state.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks that the cache service knows the given cached file and that it exists on disk.
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Brings the service's playlist in line with the given one, keeping the current track and state.
    private void inlineSync(Playlist newPlaylist) {
        // If the service has no playlist, newPlaylist is installed directly. If the service's
        // playlist is a different playlist from newPlaylist, the method returns without changing
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The index is carried over only when the service's playlist does not match the
                // activity's current one; a matching one keeps newPlaylist's own index.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked up in newPlaylist, first as an object and
                    // then by uri, so a track that moved from position 3 to 5 after expansion is
                    // found at 5.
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
                // The service's playback state is copied, so the rows show play or pause on the
                // right track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs doInBackground off the main thread, reading the activity's playlist and both services.
     * onPostExecute, back on the main thread, redraws the list when any cache state changed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

        Audio199365 activity;

        CacheRefreshTask(Audio199365 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            // The list redraws only for an uncancelled run that reported a change and while the
            // recycler still exists.
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Without a playlist or a cache service, the task reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }

                return changed;
            }

            // File checks count only while the network is available, so offline every cached file
            // reads as missing.
            boolean isDataConnected = NetworkState.isAvailable();
            boolean connectivityActive = NetworkState.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem serviceItem;
                // When the service plays another playlist, AudioItem.empty() is compared in place
                // of its current item.
                if (playingSamePlaylist) {
                    serviceItem = activity.audioService.getCurrentItem();
                } else {
                    serviceItem = AudioItem.empty();
                }

                int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean sameItem = item.isSameTrack(serviceItem);
                    boolean isTracked = activity.audioCacheService.isTracked(uri);
                    if (isTracked) {
                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                        // An entry marked cached loses its protection when its file is not
                        // confirmed.
                        if (ci.cached) {
                            boolean fileExists = isDataConnected && activity.isCachedFilePresent(ci.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setProtected(uri, false);
                                changed = true;
                            }

                        } else {
                            // A DOWNLOADED entry not marked cached becomes protected when its file
                            // is confirmed, or is reset to NONE otherwise; both outcomes count as
                            // a change.
                            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists0 = isDataConnected && activity.isCachedFilePresent(ci.fileName);
                                if (fileExists0) {
                                    activity.audioCacheService.setProtected(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheState;
                        cacheState = ci.state;
                        // A queued download resumes when auto-download is allowed. A PLAYING or
                        // STREAMING mark left on a track the service is not playing is reset to
                        // STOPPED.
                        if (connectivityActive && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!playingSamePlaylist || !sameItem) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The playing track's state is set to STREAMING, PLAYING or PAUSED from the
                    // service, so a pass reports a change whenever the service is playing or
                    // paused on this playlist.
                    if (playingSamePlaylist) {
                        if (sameItem) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                if (streaming) {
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
                // Without a player service, only the file checks run; play states are left alone.
                int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isTracked = activity.audioCacheService.isTracked(uri);
                    if (isTracked) {
                        CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                        boolean fileExists;
                        if (ci.cached) {
                            fileExists = isDataConnected && activity.isCachedFilePresent(ci.fileName);

                            if (!fileExists) {
                                activity.audioCacheService.setProtected(uri, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            fileExists = isDataConnected && activity.isCachedFilePresent(ci.fileName);

                            if (fileExists) {
                                activity.audioCacheService.setProtected(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so playback of a
     * different playlist never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingThisPlaylist();
            if (!playingCurrent) {
                return;
            }

            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                // When paused, blinking stops and the pause button gives way to play.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.stop();
                    }
                    // The last tick may have hidden the time; paused, it stands still and shown.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Playing triggers a full refresh, which also restarts the progress loop.
                case Playing:
                    refreshPlayerUi();

                    updatePlayPauseButtons(true);

                    startTitleBlink();
                    break;

                // On stop, the bar and time reset, and the title is cleared unless it already
                // shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    startTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing already shows the pause button and resets progress before the track
                // starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    startTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, since they show each track's play state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position comes from SEEK_POSITION, defaulting to 0, and updates the bar only
            // when it is cached.
            if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }

                return;
            }

            // Empty text shows no_track. While the service is stopped, new text replaces a real
            // title with an empty string, as in the Stopped case.
            if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            // Track changes need no work here; state broadcasts refresh the UI.
            if ("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A non-null error message is shown in the title line.
            if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Registered for status changes, downloads and deletions; any of these redraws the whole list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded playlist replaces the shown one, a
     * failed load triggers expansion, and an expand error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrent;

            if ("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingCurrent is computed before the playlist is replaced, against the old one,
                // and a service with no playlist also counts. The stored modes are then applied to
                // the loaded copy, the service is synced, the list is rebuilt and the playlist is
                // saved back.
                playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist playlist = Audio199365_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio199365.this.playlist = playlist;
                    Audio199365.this.playlist.repeatMode = repeatMode;
                    Audio199365.this.playlist.playOrder = shuffleMode;

                    inlineSync(Audio199365.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(Audio199365.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service stops the blinker that refreshPlayerUi just started, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

                return;
            }

            // When no saved copy could be loaded, the playlist is rebuilt from the resource
            // arrays.
            if ("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without saving or blink handling. The refresh
                // progress is hidden even when no playlist came back.
                playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist playlist = Audio199365_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio199365.this.playlist = playlist;
                    Audio199365.this.playlist.repeatMode = repeatMode;
                    Audio199365.this.playlist.playOrder = shuffleMode;

                    inlineSync(Audio199365.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(Audio199365.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

                return;
            }

            if ("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR_EXPANDING also collapses the refresh progress. Loading and saving errors,
                // and a missing STATUS extra, end without any change.
                String status = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus eStatus = PlaylistStatus.valueOf(status);
                    switch (eStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            // Intentional fall-through

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                    }
                }

                return;
            }
        }
    }
}
