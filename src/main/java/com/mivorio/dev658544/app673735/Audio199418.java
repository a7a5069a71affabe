/*
 * Runs one playlist screen: it builds or requests the playlist, lists its tracks in a
 * RecyclerView, binds to the player and cache services, and mirrors playback in the seek bar,
 * times, title and play and pause buttons. onCreate picks one of two paths: a fixed playlist built
 * at once from resource arrays, or an expandable one loaded or expanded by
 * Audio199418_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and replace
 * mPlaylist. onStart binds both services and registers three local receivers, and onStop undoes
 * each of these. The trackInfo fields are shared state: dialog 3 starts a fetch whose callbacks
 * fill them and show dialog 2. Shuffle and repeat modes are kept in shared preferences and pushed
 * to both the screen's playlist and the service's.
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
import android.text.format.DateUtils;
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
 * The screen of playlist 199418: its rows, the player controls, and the track info that its
 * helpers (Audio199418PlaylistCallback, TrackInfoCallback, TrackInfoFallback and ErrorToast) fill
 * in. An expandable playlist comes through Audio199418_PlaylistManager.
 */
public class Audio199418 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() { return (true); }

    @Override
    protected boolean isDetailActivity() { return (false); }

    @Override
    protected String getActivityTypeForAnalytics() { return ("Audio"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return (false); }

    /**
     * The check goes through the static parentChecker with the key "material". Because that field
     * is static, it is set when the class loads, before any instance can call this.
     */
    @Override
    protected boolean isParentReachable() { return(parentChecker.isReachable(this, "material")); }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return(getString(R.string.Audio199418_activity_title)); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    // State variables
    //
    int appNameResId = -1;
    /**
     * Chooses the playlist path. When true, onCreate asks the manager to load or expand, onStop
     * asks it to save, and onRestart reloads. When false, onCreate builds a fixed playlist.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh entry was removed.
     * startRefreshAnimation and stopRefreshAnimation check it for that reason.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed. onCreateOptionsMenu reads it and
     * starts the spinner then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; it is set only
     * on the expandable path.
     */
    private boolean needRefreshAction;

    // Track info: the helpers Audio199418PlaylistCallback, TrackInfoCallback, TrackInfoFallback and ErrorToast fill these in and show dialog 2.
    boolean showingTrackInfo;
    /**
     * Vertical offset of dialog 2's scroll view. onSaveInstanceState stores it and onPrepareDialog
     * scrolls back to it. showTrackInfo and updateTrackInfoViews reset it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while dialog 3 has an item to fetch for. It is saved as a Parcelable, and onCreate
     * treats its presence as a sign that track info was on screen.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the fetch can be cancelled, from the progress dialog's cancel listener or in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Declared volatile, so a write from another thread is seen by the main thread.
     * isDifferentFromLastHtml compares a live stream's uri with it; it is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Type code 1 to 3 of a ringtone request waiting for a permission or settings answer; -1 when
     * none waits.
     */
    private int pendingPermissionCode = -1;
    /**
     * Track index for that waiting request; -1 when none waits. Both fields are reset together by
     * clearPendingPermission.
     */
    private int pendingPermissionTrack = -1;

    // Audio components
    //
    private boolean serviceBound, bindingInProgress, cacheServiceBound;
    /**
     * Null until onCreate builds it or the manager delivers it, so almost every user checks it
     * first. onServiceConnected may swap it for the service's own instance.
     */
    private Playlist mPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder on connection and cleared in onDestroy; onServiceDisconnected leaves
     * it set.
     */
    private AudioService mService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created once by showToast and reused for later messages.
     */
    private Toast mToast;

    // Both colours are white with alpha 0xDF until the toolbar theme gives its own.
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * Inflated in onCreateDialog(2); null until then. onPrepareDialog and onSaveInstanceState test
     * it before use.
     */
    private View trackInfoView;

    /**
     * Flipped on each blink tick, so the ticks alternate between visible and invisible.
     */
    private boolean titleBlinkVisible;
    /**
     * Built during construction on the main thread, so runnables posted here run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    // -1 means no track was requested through the AutoPlayTrack extra.
    private int autoPlayTrackIndex = -1;

    // Player controls
    //
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is compared with no_track to decide whether a status
     * or error message may be replaced, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Receives the player service. On connection it syncs the controls and reconciles the two
     * playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's reference and cast to AudioService.
            mService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are synced before the playlist handoff below, so they show the
            // service's current state first.
            updatePlayerUi();

            // Blink the current time if paused
            if (isPlayingCurrentPlaylist() && mService.getState() == AudioService.PlaybackState.Paused)
                titleBlinker.start();

            // A service without a playlist gets this one. One with the same playlist shares its
            // instance with the screen. A different playlist keeps playing.
            if (mPlaylist!=null && mService!=null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    mService.setAutoResume(false);
                }
                else if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.startPosition = 0;
                    mService.setAutoResume(false);
                    // The adapter is pointed at the shared instance, so the rows show the
                    // service's cursor and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter!=null) adapter.setPlaylist(servicePlaylist);
                }

                // A track from the AutoPlayTrack extra plays as soon as the service is here. The
                // index is then reset, so a later reconnection doesn't play it again. For example,
                // an extra of 3 calls playTrack(3) and leaves -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                }
            }

            // Both indicators read the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service for the download, cancel, delete and progress entries of the
     * context menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is selected as soon as the service connects, before any menu action
            // can reach it.
            audioCacheService.selectCache("audio_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    // Blinks the current time while paused
    //
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // This check is needed because setCurrentTime looks the time view up lazily; before
            // that the tick does nothing.
            if (currentTimeView!=null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible=!titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once a second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the position and reposts itself one second later. The loop ends by itself
        // once the service stops playing, or once onStop nulls seekBar.
        public void run() {
            if (mService!=null && seekBar!=null) {
                // A position of -1 means none is known; it shows as 0:00.
                int position = mService.getPosition();
                seekBar.setProgress(position);
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (mService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, then takes one of the two
        // playlist paths.
        super.onCreate(savedInstanceState);
        View av;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199418_activity_title);

        // The controls layout is inflated into the stub once. With NO_ID the inflated root keeps
        // the id from its layout. After inflation the stub leaves the hierarchy, so a later lookup
        // returns null and the check skips it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // Only these six controls route clicks to onClick; each one missing from the layout is
        // skipped.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            av = findViewById(id);
            if (av!=null)
                av.setOnClickListener(this);
        }

        // The recycler must be in the layout; setHasFixedSize tells it that its size does not
        // depend on the adapter's content.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true if track info was on screen before recreation, or if a fetch was pending.
        // Either case drops the age limit of the saved playlist below.
        boolean savedTrackInfoVisible = false;

        // Resolved only once per instance; the field starts at -1.
        if (appNameResId==-1)
            appNameResId = AppConfig.getAppNameResId(this);

        // The keys of onSaveInstanceState. A pending item means dialog 3 was open: showing it
        // again restarts the fetch.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedTrackInfoVisible = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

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

            // Restoring goes through setTrackTitle, so statusText is set again and the title view
            // is looked up.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start reads the extra. A recreated screen keeps -1, so a rotation doesn't
        // play the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

        // If the playlist manager is already loading or expanding, its broadcast brings the
        // playlist.
        if (Audio199418_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start both flags are computed here in one assignment. A recreated screen
            // keeps the values it restored.
            if (savedInstanceState==null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio199418_track_types, R.array.Audio199418_track_files);
            // The spinner starts only when the manager is expanding; a plain load shows none.
            if (Audio199418_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // Computed from the types and files arrays on every creation along this path.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199418_track_types, R.array.Audio199418_track_files);
            if (playlistExpandable) {
                // The refresh entry stays in the menu only for an expandable playlist.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info was being shown.
                requestPlaylistLoad(showingTrackInfo || savedTrackInfoVisible ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built right away from the parallel resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio199418/playlist_10";
                // The arrays go in as files, titles, descriptions, types; expandPlaylist passes
                // the same four arrays to the manager.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio199418_track_files,
                        R.array.Audio199418_track_titles, R.array.Audio199418_track_descriptions,
                        R.array.Audio199418_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The fixed playlist starts with the modes stored in preferences.
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                mPlaylist = tracks.build();
                // Showing the list may also auto-play the requested track, if the service is
                // already bound.
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Runs last, because it tints views inflated above.
        applyColors();
    }

    /**
     * Tints the player controls with the colours of the toolbar theme. The shuffle and repeat
     * indicators take the secondary colour when their mode is off.
     */
    private void applyColors()
    {
        // A value of 0 means the theme attribute is not set; then both colours keep their default.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            // The secondary colour is derived with the primary colour as input.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its colours with the tint.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            View view = findViewById(id);
            if (view != null)
                ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            View view = findViewById(id);
            if (view != null)
                ((TextView) view).setTextColor(primaryColor);
        }
        // This tint is only the starting state; updateShuffleIndicator and updateRepeatIndicator
        // reset it once the modes are read.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
            View view = findViewById(id);
            if (view != null)
                ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Blocks a second bind while one is already pending or connected.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // An explicit intent to AudioService with the START action and player type 0. The same
            // intent is used to bind.
            Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running;
            // playerConnection.onServiceConnected receives the answer.
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind was accepted. The flag is therefore set before the
        // connection arrives, and onStop unbinds on it.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered while its field is null; onStop unregisters it.
        if (audioServiceReceiver==null) {
            // The player's four broadcasts, matched in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver==null) {
            // The manager's four broadcasts for this playlist, matched in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver==null) {
            // Any of the cache's three broadcasts just redraws the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // On a first start mService is still null, so this shows the no-track state until the
        // player connects.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded playlist is expanded again; a saved one is loaded again.
        if (playlistExpandable) {
            // Ads are reset before the playlist is refreshed.
            AdHelper.reset();

            // The manager's stored status decides: EXPANDED expands again and SAVED reloads with
            // the one-day limit. Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio199418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored every time the screen leaves the foreground.
        saveState();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container as in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save is asked for while the manager is saving or expanding. An expansion from
        // expandPlaylist saves by itself, since its intent sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio199418_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        // A bind still pending is unbound too, pairing with the bindService of onStart or
        // playTrack.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and nulled, so the next onStart registers it again.
        if (audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The next updatePlayerUi looks the views up again and takes the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a later onCreateOptionsMenu
        // doesn't restart it.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) may interrupt the running fetch. Nulling the field stops later callers from
        // using it.
        if (metadataTask!=null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        mService = null;

        // Stopping the blinker keeps its runnable from touching views after destruction.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate reads the key's presence as track info
        // being on screen.
        if (pendingTrackItem!=null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only when the dialog view exists. Otherwise the key is not
        // written, and onCreate falls back to 0.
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

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. The empty playlist it fills carries the current modes.
     */
    private void expandPlaylist() {

        // An explicit EXPAND intent to the manager, built on the application context.
        Intent expandIntent = new Intent("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199418_PlaylistManager.class);

        // The playlist handed over is empty apart from its id, load mode, modes and owner; the
        // manager fills it from the arrays below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199418/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads its input through this static slot, so it is set before startService.
        Audio199418_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids are sent, not the arrays; the manager reads the arrays itself.
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199418_track_files);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199418_track_titles);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199418_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199418_track_types);
        // The same file name that requestPlaylistLoad and requestPlaylistSave use.
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199418_playlist.json");
        expandIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast with
        // ERROR_EXPANDING does.
        startRefreshAnimation();
    }

    /**
     * Points the list at mPlaylist and restores its saved position; then plays the track of the
     * AutoPlayTrack extra, once, if the service is stopped or paused on another list.
     */
    private void refreshPlaylistAdapter()
    {
        // Does nothing until onCreate has found the recycler.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this playlist's row layout. Later calls pass the
        // new playlist to the same adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio199418));
        else
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(mPlaylist);

        // The scroll is restored after the content changes, so the stored row matches the new
        // list.
        restoreListScroll();

        // This covers a service that is already bound when the playlist arrives;
        // onServiceConnected covers the opposite order. A stopped service plays the track. A
        // service paused on this same list, or playing anything, is left alone, and the request is
        // still cleared.
        if (mPlaylist != null && mService != null && autoPlayTrackIndex >= 0) {
            boolean playingThisList = mPlaylist.isSamePlaylist(mService.getPlaylist());
            if (mService.isStopped() || (mService.isPaused() && !playingThisList))
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        }
    }

    @Override
    public final void onItemClicked(final int trackIndex) {

        // A negative index from the adapter means no row; it is ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
    }

    /**
     * Moves the playlist cursor to the index, hands the playlist to the service and plays it there.
     */
    private void playTrack(int index) {

        // The cursor moves even without a service, so the screen's playlist keeps the choice.
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);

        // The item is looked up through the adapter. A missing adapter or item, or a missing
        // service, skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null? adapter.getItem(index) : null;

        if (audioItem != null && mService != null) {

            // The service gets the whole playlist, starting at position 0 with auto-resume off,
            // before the play intent names the index.
            mService.setPlaylist(mPlaylist);
            mService.startPosition = 0;
            mService.setAutoResume(false);

            // Both the play action and the target class come from the service itself.
            Intent playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
            startService(playIntent);

            // updatePlayerUi takes the new track's title from the service.
            trackTitleView = null;

            // Without a bound service, the play intent is also used to bind. onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes are shared by the audio screens in this file.
     */
    private SharedPreferences getPrefs()
    {
        // One private preferences file holds REPEAT_MODE and PLAYLIST_MODE.
        return(getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service and the screen's playlist, updates the indicator and stores
     * it. A null message, as from the menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (mService!=null)
            mService.setRepeatMode(mode);

        if (mPlaylist!=null)
            mPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // commit writes at once, so getRepeatMode reads the new value right away.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(message);
    }

    /**
     * The service's list is shuffled only when its order differs from the screen's, so a list
     * shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String message) {

        if (mPlaylist!=null) {
            // Switching to SEQUENTIAL only sets playOrder; no reordering call is made here.
            mPlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE)
                mPlaylist.shuffle();
        }

        Playlist playlist = mService!=null? mService.getPlaylist() : null;
        if (playlist!=null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE && (mPlaylist==null || !playlist.hasSameOrder(mPlaylist)))
                playlist.shuffle();
        }

        updateShuffleIndicator(order);

        // The stored order is what getShuffleMode, the menu and the shuffle button read later.
        getPrefs().edit().putString("PLAYLIST_MODE", order.name()).commit();
        showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is stored. A stored name must match a constant, since
        // valueOf throws for any other string.
        return(Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
    }

    private Playlist.PlayOrder getShuffleMode() {
        // Defaults to SEQUENTIAL when nothing is stored; the same valueOf rule holds.
        return(Playlist.PlayOrder.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())));
    }

    /**
     * Scrolls to the first fully visible row that saveState stored, or to row 0.
     */
    private void restoreListScroll() {
        // getPreferences is this activity's own file; saveState writes listIndex there, and 0 is
        // used when nothing is stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index.
     */
    private void saveState() {

        // NO_POSITION, such as with an empty list, is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", listIndex);
        if (mPlaylist!=null) {
            // Written only when a playlist exists: the name of its playback state and its cursor
            // index.
            editor.putString("playerState", mPlaylist.playbackState.name());
            editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
        }
        // commit writes synchronously, before onPause or the refresh action continues.
        editor.commit();
    }

    /**
     * Share is pinned to the action bar. Refresh is kept only for an expandable playlist; its item
     * shows the spinner while the playlist is expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share gets a fixed icon and always sits in the action bar.
        MenuItem item = menu.findItem(R.id.share);
        if (item!=null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts here.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with false.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Marks the active shuffle and repeat choices each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                // SEQUENTIAL checks the off entry; any other order checks the on entry.
                int itemId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item!=null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                // The off entry is the default. ALL_TRACKS and ONE_TRACK replace it, and OFF keeps
                // it.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                }
                item = subMenu.findItem(itemId);
                if (item!=null)
                    item.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled=false;
        switch (item.getItemId()) {
            // Always answers with a toast and is always handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true; break;
            case R.id.repeat_mode_all:
                // Each repeat entry needs a playlist. Without one, handled stays false and the
                // item goes to the base class. The shuffle entries have no such check.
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
                handled=true; break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled=true; break;

            case R.id.stop:
                // Stop goes to the service as an intent carrying its stop action; without a
                // service nothing is sent, but the item counts as handled.
                if (mService!=null)
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                handled=true; break;

            case R.id.refresh:
                // The list position is saved first, so the new playlist comes back to it.
                saveState();
                expandPlaylist();
                handled=true; break;

            case R.id.share:
                // What the service plays, with its link; else the current track of this
                // playlist; else the app's name.
                String message="";
                if (mService!=null && mService.hasTrack()) {
                    String streamTitle = mService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (streamTitle!=null && streamTitle.length()>0 &&
                            !streamTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, streamTitle);

                    AudioItem audioItem = mService.getCurrentItem();
                    // A remote item adds its uri after a space. With an empty stream title, the
                    // message is the uri alone.
                    if (audioItem!=null && audioItem.isRemote()) {
                        if (message.length()>0)
                            message+=" ";
                        message+=audioItem.uri;
                    }
                } else if (mPlaylist!=null && mPlaylist.getCurrentIndex()!=-1) {
                    message = describeTrack(mPlaylist.getCurrentItem());
                }

                if (message.length()==0)
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));

                share(message);
                handled=true; break;
        }
        // Unhandled items go to the base class, including repeat entries without a playlist.
        return (handled || super.onOptionsItemSelected(item));
    }

    private void share(String message) {
        // A plain-text ACTION_SEND started directly, with no chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sharingIntent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the playlist both exist and the service's list is the
        // same playlist as the screen's.
        return (mService!=null && mPlaylist!=null && mPlaylist.isSamePlaylist(mService.getPlaylist()));
    }

    /**
     * The screen's entries of a row's context menu: each item's id is the track index and its
     * group id the action of onContextItemSelected. PlaylistAdapter adds the groups 11 to 19.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {

        // An invalid index adds no entries, so the menu holds only what the adapter adds.
        if (mPlaylist!=null && mPlaylist.isValidIndex(trackIndex)) {

            AudioItem audioItem = mPlaylist.getItem(trackIndex);
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens track info through dialog 3.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            // The ringtone choice is offered only on devices that report a phone type.
            if (hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Acts by the group id of the chosen entry; the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the track index, as populateContextMenu set it.
        final int trackIndex = item.getItemId();
        AudioItem audioItem = mPlaylist != null ? mPlaylist.getItem(trackIndex) : null;
        // Pause, stop and rewind act on the player only for its current track of this playlist.
        boolean isCurrentTrack = isPlayingCurrentPlaylist() && mPlaylist.isCurrentIndex(trackIndex);

        // Groups 1 to 6 come from populateContextMenu; 11 to 19 come from the adapter.
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // Settings access first, then the storage permission.
                if (canWriteSettings())
                    setAsWithPermissionCheck(item.getGroupId(), trackIndex);
                else
                    requestWriteSettings(item.getGroupId(), trackIndex);
                break;

            case 4:
                // Shares the same text that describeTrack builds for the menu's share.
                if (audioItem != null)
                    share(describeTrack(audioItem));
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;

            case 6:
                if (audioItem != null) {
                    // onPrepareDialog(3) fetches the info of this item.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
                break;

            case 11:
                // Downloads the track, then plays it through the pending intent that the
                // cache service sends when the download is done.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Only cacheable items that are not live streams are downloaded, and nothing
                    // happens otherwise. The play intent explicitly targets AudioService.
                    Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                    // mPlaylist is non-null here, because audioItem was taken from it.
                    playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", mPlaylist.id);
                    // The player can load this playlist itself through its manager.
                    playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio199418_PlaylistManager.getPackagePrefix());
                    if (audioItem.title != null && !audioItem.title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", audioItem.title);
                    // The load intent is wrapped as a PendingIntent so the player can reload this
                    // playlist's saved file itself.
                    Intent loadIntent = Audio199418_PlaylistManager.createLoadIntent(this, "Audio199418_playlist.json");
                    playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Each PendingIntent takes a fresh request code from RequestCodes.next(), so
                    // the system doesn't merge it with one made earlier.
                    PendingIntent autostartIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, 0);
                    // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                    // intent is queued with autoplay and the same PendingIntent.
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
                }
                break;

            case 12:
                // Same guard as entry 11, but the download is made without playing afterwards.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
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
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (audioItem != null && audioCacheService != null)
                    audioCacheService.cancelDownload(audioItem.uri);
                break;

            case 14:
            case 15:
                // Entries 14 and 15 both play the track through playTrack.
                playTrack(trackIndex);
                break;

            case 16:
                // isCurrentTrack also guarantees that mService is non-null.
                if (isCurrentTrack)
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                break;

            case 17:
                if (isCurrentTrack)
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                break;

            case 18:
                // Back to the start: the current track in the player, and the stored position of
                // any track in the cache.
                if (isCurrentTrack)
                    mService.seekTo(0);
                if (audioItem != null && audioCacheService != null)
                    audioCacheService.setProgress2(audioItem.uri, 0);
                // The rows are redrawn so the reset progress shows.
                recyclerView.getAdapter().notifyDataSetChanged();
                break;

            case 19:
                // A bound service deletes directly; otherwise a DELETE intent is queued.
                if (audioItem != null) {
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;

            default:
                // Unknown groups go to the base class. Every known group returns true, even when
                // its guard let nothing happen.
                return (super.onContextItemSelected(item));
        }
        return(true);
    }

    /**
     * Asks for the storage permission before setting a ringtone (type code 1), notification (2) or
     * alarm sound (3); the type code is also the request code. The code and track wait in
     * pendingPermissionCode and pendingPermissionTrack for the answer.
     */
    private void setAsWithPermissionCheck(int ringtoneType, int trackIndex)
    {
        pendingPermissionCode = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the confirm dialog asks first. Its listener reads
            // pendingPermissionCode at click time and clears the request on cancel.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            ActivityCompat.requestPermissions(Audio199418.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                        else clearPendingPermission();
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
        else
        {
            // With the permission already held, the sound is set at once and nothing stays
            // pending.
            setAudioAs(trackIndex, ringtoneTypeOf(ringtoneType));
            clearPendingPermission();
        }
    }

    private void clearPendingPermission() {
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /** The RingtoneManager type of a type code 1, 2 or 3. */
    private static int ringtoneTypeOf(int code) {
        // Code 1 gives a ringtone, 2 a notification and 3 an alarm. Any value other than 1 or 2
        // also gives TYPE_ALARM.
        return (code == 1 ? RingtoneManager.TYPE_RINGTONE : code == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
    }

    /**
     * Both buttons share one listener; a back press or an outside tap drops the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener) {

        // Both buttons reach the same listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingPermission();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only codes 1 to 3 are this screen's; any other goes to the base class.
        if (requestCode >= 1 && requestCode <= 3) {
            // An empty result or a denial sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingPermissionTrack, ringtoneTypeOf(requestCode));
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The waiting request is cleared in every case, granted or not.
        clearPendingPermission();
    }

    /**
     * Explains why system settings access is needed, then opens the system screen for it; its
     * answer comes back to onActivityResult as request code 50.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingPermissionCode = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Opens the system screen for this package's write-settings access.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                    startActivityForResult(intent, 50);
                }
                else clearPendingPermission();
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; below, WRITE_SETTINGS is granted at install.
     */
    private boolean canWriteSettings()
    {
        // The short-circuit keeps canWrite from being called below API 23.
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the access is checked again directly. If granted, the
        // storage permission check follows.
        if (requestCode == 50) {
            if (canWriteSettings() && pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                setAsWithPermissionCheck(pendingPermissionCode, pendingPermissionTrack);
            else clearPendingPermission();
        }
        // Every result also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Called by Audio199418PlaylistCallback with the stream's figures (or StreamInfo.empty()): fills in the track info
    // fields and shows the dialog.
    //
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // Both fields are cleared on the calling thread before the UI work is posted.
        metadataTask = null;
        pendingTrackItem = null;

        // Posted to handler, so the dialogs change on the main thread whatever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // The progress dialog is removed before the info dialog shows.
                removeDialog(3);

                // Compared by identity with StreamInfo.empty(), the marker for no figures.
                if (streamInfo != null && streamInfo != StreamInfo.empty())
                {
                    String nl = System.getProperty("line.separator");

                    // The stream's song title comes after a blank line.
                    if (streamInfo.getSongTitle().length() > 0)
                        trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
                    else trackInfoTitle = audioItem.title;

                    // A non-zero status reads as online. Then come the listener counts, peak,
                    // maximum and bitrate, each on its own line.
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

                // Streams have no artist, album or year, so those rows hide in dialog 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // New info always opens at the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true; showDialog(2);
            }
        });
    }

    void clearTrackInfo() {
        // Used by the track info helpers; only the task reference is dropped here.
        metadataTask = null;
    }

    void updateTrackInfoViews() {
        // Resets the dialog's scroll offset; it touches no view.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Clears the pending item, so onSaveInstanceState no longer records a fetch.
        pendingTrackItem = null;
    }

    /**
     * False for a null uri or the one whose status page failed last: its live-stream fetch is
     * skipped.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        // For example, a uri equal to lastBadHtml gives false, and onPrepareDialog shows the
        // item's title and description without fetching.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated screen from showing the
                                // dialog again.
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
                // An indeterminate spinner while the fetch runs.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // A back press cancels the running fetch, so no info dialog follows.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task exists; removeDialog drops the managed dialog
                        // instead of keeping it for reuse.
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

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each empty row. Preparing dialog 3 starts
     * the fetch for the pending item, through the helpers Audio199418PlaylistCallback, TrackInfoCallback, TrackInfoFallback and ErrorToast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog; case 3 starts a fetch every time dialog 3 appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                // Fills the view only while the flag is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else titleText.setText(getString(R.string.track_has_no_title));

                    showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    // The scroll restores only when the description row shows.
                    if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                            trackInfoDescription)) {
                        // The saved scroll position, once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted, so the scroll runs after the text is laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }   break;

            case 3: {

                final AudioItem audioItem = pendingTrackItem;
                if (audioItem!=null) {
                    // Live streams get their server's figures. Files and assets get their tags.
                    if (audioItem.type.isLiveStream()) {
                        // A uri that differs from lastBadHtml is fetched; a matching or null one
                        // goes straight to showTrackInfo with the empty marker.
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio199418PlaylistCallback(this, audioItem));
                            metadataTask = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        } else showTrackInfo(audioItem, StreamInfo.empty());
                        // Returns so the stream doesn't fall into the file and asset paths below.
                        return;
                    }

                    // One callback serves both the asset and file paths.
                    TrackInfoListener trackInfoCallback = new Audio199418TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                        metadataTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            // For example, a folder of "music" and a uri of "a.mp3" give
                            // "music/a.mp3". A null or empty folder leaves "a.mp3".
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException ex) {
                            // The asset can't be opened: its title and description are shown.
                            metadataTask = null;
                            pendingTrackItem = null;
                            // Posted, so the fallback runs after this preparation finishes.
                            handler.post(new Audio199418TrackInfoFallback(this, audioItem));
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfoCallback);
                        metadataTask = fileTask;
                        // Files are fetched by their uri string.
                        fileTask.execute(audioItem.uri);
                    }
                }
                // Nothing to fetch: the progress dialog goes, after showDialog, with a toast.
                else handler.post(new Audio199418ErrorToast(this));
            }   break;
        }
    }

    /**
     * Shows one row of dialog 2 (its heading, line and text) with the text, or hides it when the
     * text is empty. True if shown.
     */
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // Null and empty text count alike as empty.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        // All three views share one visibility; GONE also frees their space.
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        if (shown)
            textView.setText(text);
        return (shown);
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A phone type of NONE counts as no telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the track to SetRingtoneService as a ringtone, notification or alarm sound, or says
     * with a toast why it can't be.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {

        // The checks run in order and the first one that fails picks the message. For example, a
        // live stream on mounted storage gets unable_to_set_live_stream.
        String message = null;
        AudioItem audioItem = mPlaylist!=null && mPlaylist.isValidIndex(trackIndex)? mPlaylist.getItem(trackIndex) : null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        else if (mPlaylist == null)
            message = getString(R.string.error_no_playlist);
        else if (audioItem == null)
            message = getString(R.string.error_could_not_get_selected_item);
        else if (audioItem.type.isLiveStream())
            message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
        else {
            // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }

        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than alarm or notification is named a ringtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            default:
                return (getString(R.string.ringtone));
        }
    }

    /**
     * The share text: the title, then album, artist and year in brackets with the parts present,
     * then the link; without a title the uri. Always wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {

        // For example, title "Song", album "Live", an empty artist and year "Y" give "Song (Live,
        // Y)". A remote item adds its uri after that.
        String content="";

        String title = audioItem.title;
        if (title != null && title.length() > 0) {
            content = title;
            String details = "";
            for (String part : new String[] { audioItem.album, audioItem.artist, audioItem.year }) {
                if (part != null && part.length() > 0)
                    details += (details.length() > 0 ? ", " : "") + part;
            }
            if (details.length() > 0)
                content += " (" + details + ")";

            if (audioItem.isRemote())
                content += " "+audioItem.uri;
        }
        else if (audioItem.uri!=null)
            content = audioItem.uri;

        return (getString(R.string.listening_to, content));
    }

    @Override
    public void onClick(View view) {

        // Play, pause and the indicators act even when another playlist plays. Previous and next
        // choose their target with isPlayingCurrentPlaylist.
        final int id = view.getId();
        if (id == R.id.play) {
            // Plays the playlist's current track.
            if (mService != null) {
                // Play needs a service and hands it this playlist from position 0. The track index
                // is the cursor, or 0 with no playlist.
                mService.setPlaylist(mPlaylist);
                mService.startPosition = 0;

                Intent startIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            // Pause goes to the service as an intent carrying its pause action.
            if (mService != null)
                startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
        } else if (id == R.id.prev || id == R.id.next) {

            // While the service plays this list, previous and next go to the service. Otherwise
            // only the screen's cursor moves.
            if (isPlayingCurrentPlaylist()) {
                String action = id == R.id.prev ? mService.getPreviousAction() : mService.getNextAction();
                startService(new Intent(action, null, this, mService.getClass()));
            }
            else if (mPlaylist != null) {
                // Without the service on this list, only the screen's cursor moves and the rows
                // redraw.
                if (id == R.id.prev)
                    mPlaylist.previous();
                else mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {

            // SEQUENTIAL turns shuffle on; any other stored order turns it off.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {

            // OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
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
            }
        }
    }

    private void startRefreshAnimation() {

        // Without the menu item yet, onCreateOptionsMenu starts it.
        if (refreshMenuItem!=null) {
            // Expanding the action view shows the item's progress view, so no pending start is
            // needed.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {

        // Collapses only an existing item, but always clears the pending start.
        if (refreshMenuItem!=null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service while it plays this playlist;
     * otherwise shows the no-track state.
     */
    private void updatePlayerUi() {

        // Looked up again on every call, since onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(true);

            if (mService.hasTrack()) {

                // The bar's range is the duration, in the same units as the positions set below.
                seekBar.setMax(mService.getDuration());

                // A message already on screen is kept, unless the view was reset.
                if (trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(mService.getNowPlayingText());

                int position = mService.getPosition();
                // Clamped so that a position of -1 shows as 0.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                int duration = mService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The progress loop starts only while playing.
                if (mService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            // Each call sets a new listener, which replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only a user's drag seeks.
                    if (fromUser && mService != null) {
                        // Checked again at drag time, since the listener stays after the service
                        // moves to another list.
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
            // The no-track state: disabled bar, play button shown, zero times, no_track title,
            // blinking stopped and rows redrawn.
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

    private void requestPlaylistLoad(long fileAgeMillisecs) {

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in
        // PlaylistManagerReceiver. DAY_IN_MILLIS is 86,400,000.
        Intent loadIntent = new Intent("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.LOAD", null,
                this, Audio199418_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199418_playlist.json");
        loadIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillisecs);
        startService(loadIntent);
    }

    private void requestPlaylistSave() {

        // Saved under the same file name that loading and expanding use.
        Intent saveIntent = new Intent("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.SAVE", null,
                this, Audio199418_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199418_playlist.json");

        // The manager reads the playlist to save from this static slot.
        Audio199418_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    // when the service plays the same playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist.
        if (mService != null && newPlaylist != null) {
            Playlist playlist = mService.getPlaylist();
            if (playlist != null) {

                // Called before the comparisons that follow.
                Playlist.prepareComparison();

                // A service holding another list is left alone.
                if (!playlist.matches(mPlaylist)) {
                    // A service on a different playlist is not touched.
                    if (!playlist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current item is looked up in the new list, by item and then
                    // by uri.
                    int index = playlist.getCurrentIndex();
                    AudioItem serviceItem = mService.getCurrentItem();
                    // The service's cursor is kept when it still points at the service's current
                    // item. Otherwise that item is searched in the new list by item, then by uri.
                    // If both fail, the index stays -1 and the new cursor isn't moved.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), serviceItem)) {
                        index = -1;
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied into the new list whether or not the
                // cursor search ran.
                newPlaylist.playbackState = mService.getState();
            }

            // A service with no playlist also gets the new one here.
            mService.setPlaylist(newPlaylist);
            mService.startPosition = 0;
        }
    }

    /**
     * The playlist manager's results: a loaded or expanded playlist replaces mPlaylist, takes the
     * stored modes and goes to the service; a playlist that could not be loaded is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Before mPlaylist is replaced; a service without a playlist counts as playing it.
                boolean playingThisList = mService != null && (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(mPlaylist));

                // The manager leaves its result in a static slot; a null result changes nothing
                // but the spinner.
                Playlist newPlaylist = Audio199418_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    mPlaylist = newPlaylist;
                    // The stored modes override whatever the loaded file held.
                    mPlaylist.repeatMode = getRepeatMode();
                    mPlaylist.playOrder = getShuffleMode();

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Uses the flag computed before mPlaylist was replaced.
                    if (playingThisList) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }

                    // The controls are refreshed after the handoff, so isPlayingCurrentPlaylist
                    // sees the new list.
                    updatePlayerUi();

                    // Blink the current time if paused
                    if (isPlayingCurrentPlaylist() && mService.getState() == AudioService.PlaybackState.Paused)
                        titleBlinker.start();
                }

                // The spinner stops whether or not a playlist came.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing, rejected or too old saved file: the playlist is built afresh.
                expandPlaylist();
            }
            else if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error stops the spinner; other statuses leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                        intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS")))
                    stopRefreshAnimation();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Nothing to redraw before the adapter exists.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list or no service is
            // bound.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {

                String playerStateId = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(playerStateId)) {
                    case Playing:
                        // A full refresh also restarts the progress loop for the playing track.
                        updatePlayerUi();
                        setPlayButtonState(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonState(false);
                        // The time blinks while paused; Playing, Stopped and Preparing stop it.
                        titleBlinker.start();
                        break;
                    case Stopped:
                        // The bar is looked up again if onStop nulled it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        resetTitleBlink();
                        // The title is blanked, unless it shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // A new track is loading: its title shows, the pause button shows, and the
                    // time resets.
                    case Preparing:
                        setTrackTitle(mService.getNowPlayingText());
                        setPlayButtonState(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }

                // The rows are redrawn after every state change.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar!=null) {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text is blanked unless no_track
                // shows.
                if (nowPlayingText == null || nowPlayingText.length()==0)
                    nowPlayingText = getString(R.string.no_track);
                else if (mService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText!=null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {

                // A broadcast without a message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // One Toast, so a new message replaces the previous one.
    private void showToast(String message) {

        // Null or empty messages show nothing.
        if (message!=null && message.length()>0) {
            if (mToast==null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            mToast.setText(message);
            mToast.show();
        }
    }

    private void setTotalTime(String time) {

        // Looked up on first use and kept afterwards.
        if (totalTimeView==null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {

        if (currentTimeView==null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {

        // statusText changes first, so it records the text even before the view is found.
        statusText = title;

        // onStop nulls this field, so the next call finds the view again.
        if (trackTitleView==null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setText(title);
    }

    private void resetTitleBlink() {

        // Does nothing before the time view is found. Otherwise it stops the blinker and leaves
        // the time visible.
        if (currentTimeView!=null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause shows: pause while the service plays this playlist.
     */
    private void setPlayButtonState(boolean playing) {

        // The pause button shows only while the service plays this list, whatever the caller
        // passes.
        playing = playing && isPlayingCurrentPlaylist();

        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle on takes the primary colour; off takes the secondary.
        indicator.setColorFilter(order == Playlist.PlayOrder.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon; OFF takes the secondary colour and both other modes
        // the primary.
        indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp);
        indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }
}
