/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes playback to a bound AudioService, while a bound AudioCacheService tracks per-track
 * download state. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes each of those steps, so service references and receivers are live only between the
 * two calls. Loading, expanding and saving the playlist go to Audio199381_PlaylistManager through
 * intents plus a static current-playlist slot, and results come back as broadcasts that replace
 * the playlist field and resync the service. Shuffle and repeat modes persist in
 * SharedPreferences, track info comes from background metadata tasks shown in dialogs, and
 * context-menu actions set ringtones after permission checks.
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
 * One instance serves as the click listener for the transport buttons and as the row click and
 * context-menu listener that PlaylistAdapter calls back into, so every UI event on the screen
 * arrives at one of these overrides.
 */
public class Audio199381 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * The value -1 means the name resource has not been resolved yet. onCreate fills it from
     * AppConfig only while it is still -1, and both share paths pass it to AppConfig.getAppName
     * when no track text can be built.
     */
    int appNameResId = -1;         // used for share text

    /**
     * Static, so every instance of the activity shares one checker. isParentReachable passes it
     * the current activity and the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Updated only when onToolbarSwatchReady receives a color other than -1. It then becomes the
     * background of the music controls container.
     */
    private int toolbarColor;

    /**
     * Each receiver field is non-null exactly from its registration in onStart until its
     * unregistration in onStop. The null checks in onStart depend on this to avoid registering
     * twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. Every later register or unregister call depends on it, so onCreate
     * must run before onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the text last written to the track title view by setStatusText. Several paths
     * compare it with R.string.no_track to decide whether to overwrite it, and it is saved and
     * restored across recreation.
     */
    private String statusText;

    /**
     * Passed to the playlist manager in the load, save and expand intents and to createLoadIntent,
     * so all of those calls read and write the same playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio199381_playlist.json";
    /**
     * Selected as the active cache in the cache service as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Merged into the selected cache right after selection in cacheConnection.
     */
    private static final String MERGE_CACHE_FILENAME = "Audio199381_cache.dat";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix makes the last multiplication long. It is
     * the max-age argument for loadPlaylist in onCreate and onRestart.
     */
    private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. They do not
     * share a namespace with the request codes below, so matching numbers do not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 go into the requestCode field and are also used as the
     * runtime-permission request codes, so onRequestPermissionsResult can map a result back to the
     * sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * The activity-result code used only when the system write-settings screen is launched, and
     * checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The value -1 means nothing is pending. Each path (grant, denial, dialog cancel, settings
     * return) resets this field and requestType to -1 after it finishes.
     */
    private int requestCode = -1;       // what task or service we're requesting permission for
    /**
     * onActivityResult resumes the pending action only when this field and requestCode are both
     * something other than -1.
     */
    private int requestType = -1;       // list index of the item the request applies to

    private CacheRequest cacheTracker;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace the text of the toast
     * on screen instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate always calls. primaryColor tints the main
     * controls and the active state of the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tints the shuffle and repeat indicators when they are off. It is derived from primaryColor
     * in applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * Set when a bindService call has been made but may not have connected yet. Together with
     * serviceConnected it stops onStart from binding twice, and it makes onStop unbind even before
     * the connection completes.
     */
    private boolean bindRequested = false;
    /**
     * Holds the boolean returned by bindService, so a bind that failed is tried again on the next
     * onStart.
     */
    private boolean cacheBound;

    /**
     * Replaced by the service's own instance in onServiceConnected when both describe the same
     * playlist, and by the manager's loaded or expanded instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * null until serviceConnection's onServiceConnected runs, and cleared in onDestroy. Each use
     * is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection. Many context-menu paths fall back to starting AudioCacheService with
     * an intent while this is null.
     */
    private AudioCacheService cacheService;

    /**
     * These flags decide which entries populateContextMenu adds, whether onContextItemSelected
     * acts on them, and whether the share action appears in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created each time the cache service connects and cancelled in onStop. Its loop checks
     * isCancelled between items.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Flipped on each run of the blink runnable to alternate the current-time view between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Constructed with the activity, so its Looper is the thread creating the activity.
     * showTrackInfo and the metadata fallbacks post through it to reach that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * A track index to play once both the playlist and the service exist. The value -1 means none.
     * It is cleared after use in refreshPlaylistAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Passes this activity and the "material" key to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199381_activity_title);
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * -1 in either argument means no color was derived. A toolbar color of -1 leaves the controls
     * background alone, and a base color of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int baseColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) controlsHolder.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(baseColor);
    }

    /**
     * With baseColor -1, primaryColor comes from the toolbar_theme attribute's themed context, or
     * keeps its old value if the attribute resolves to 0. Otherwise baseColor is used directly.
     * secondaryColor then starts equal to primaryColor and is replaced by getSecondaryColor when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = baseColor;
        }
        // Without a toolbar theme the indicators get exactly the primary color, so the off state
        // and on state of shuffle and repeat look the same.
        secondaryColor = primaryColor;
        int onToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (onToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, onToolbarTheme), primaryColor);
        }
        // Each lookup is null-checked because the controls come from a ViewStub that may not have
        // inflated. Shuffle and repeat take secondaryColor, and everything else takes
        // primaryColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView secondTitle = (TextView) findViewById(R.id.time_total);
        if (secondTitle != null) secondTitle.setTextColor(primaryColor);
    }

    /**
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private boolean playlistExpandable;             // goes into onSaveInstanceState

    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is true, otherwise null.
     * startRefresh and stopRefresh act on it only when it is non-null.
     */
    private MenuItem refreshItem;

    private boolean startProgressOnReady;           // goes into onSaveInstanceState
    private boolean needRefreshAction;              // goes into onSaveInstanceState

    // variables related to track info display
    boolean showingTrackInfo;       // goes into onSaveInstanceState
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;           // goes into onSaveInstanceState
    /**
     * The track whose info is being fetched. Saving it lets onCreate tell that a fetch was in
     * progress, which changes the load max age.
     */
    private AudioItem pendingTrack;     // goes into onSaveInstanceState
    /**
     * The running metadata fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Read only by isTrackChanged. A live-stream URI equal to this value skips the metadata fetch.
     */
    volatile String lastBadHtml;    // goes into onSaveInstanceState

    String trackTitle;              // goes into onSaveInstanceState
    String trackAlbum;              // goes into onSaveInstanceState
    String trackArtist;             // goes into onSaveInstanceState
    String trackYear;               // goes into onSaveInstanceState
    String trackShoutcast;          // goes into onSaveInstanceState
    String trackDescription;        // goes into onSaveInstanceState

    /**
     * Sets up the screen in a fixed order: controls stub, button listeners, list, restored state,
     * intent extras, playlist setup, volume stream, ad, rotation, initial colors. Colors are
     * applied last so every view they tint already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199381_activity_title);

        // Inflates the controls layout in place of the stub. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout, and onToolbarSwatchReady later looks
        // up R.id.music_controls as a LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often. Prev, next, shuffle and repeat are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // Cast and used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, and only while the field is still -1.
        if (appNameResId == -1) {
            appNameResId = AppConfig.getAppNameResId(this);
        }

        // restore local variables
        boolean gettingTrackInfo = false;

        // Every key read here is written in onSaveInstanceState with the same spelling, including
        // "LastBad7Html". A mismatch would silently read null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack
                    = savedInstanceState.getParcelable("GettingTrackInfo");
            // true exactly when a track-info fetch was in progress when state was saved.
            gettingTrackInfo = (pendingTrack != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Written back to the title view at once so the restored status is shown before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get track to play from intent
        Intent intent = getIntent();
        // Read only on a fresh start, so a configuration change does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // reset local flags
        autoPlayPending = false;

        // get playlist resources (initial settings, not yet loaded from file)
        if (!Audio199381_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached only while the manager is neither loading nor expanding. The resource arrays
            // then decide whether the playlist is built from them directly or loaded from file.
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Audio199381_track_types,
                    R.array.Audio199381_track_files);
            // Expandable playlists get a refresh action and load asynchronously. The list fills in
            // when PLAYLIST_LOADED arrives, or PLAYLIST_NOT_LOADED triggers expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist, unless it is older than the maximum age
                boolean noNeed = showingTrackInfo || gettingTrackInfo;
                // Example: a fresh start with no track-info dialog passes 86,400,000. A restore
                // while the info dialog was showing or being fetched passes 0.
                long maxAgeMillis = (noNeed) ? 0 : TWENTY_FOUR_HOURS;
                loadPlaylist(maxAgeMillis);
            } else {
                // use static data from the resource arrays
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so a playlist built here and one
                // built there carry the same id.
                expander.id = "Audio199381/playlist_5";
                // addTracks returns the expander, so the result is assigned back before setting
                // the remaining fields.
                expander = expander.addTracks(this,
                        R.array.Audio199381_track_files,
                        R.array.Audio199381_track_titles,
                        R.array.Audio199381_track_descriptions,
                        R.array.Audio199381_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read SharedPreferences first, so the user's
                // saved modes apply to the new playlist.
                expander.playOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is this class's fully qualified name,
                // "com.mivorio.dev658544.app673735.Audio199381".
                expander.ownerClassName = this.getClass().getName();

                // The static path has the playlist ready at once, so the adapter can be attached
                // immediately and no broadcast is waited for.
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, playlistExpandable is recomputed only on a fresh start,
            // because a restore already brought back it and needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio199381_track_types,
                        R.array.Audio199381_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress for an expansion already running. If the menu does not exist
            // yet, startRefresh defers this through startProgressOnReady.
            if (Audio199381_PlaylistManager.isExpanding(this)) {
                // turn on the refresh action progress control
                startRefresh();
            }
        }
        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // insert content ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is requested into contentAdLayout here and requested again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, adLayout);

        // save initial screen rotation state in lastRotation, if possible
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay is null-checked before reading the rotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 gives theme-derived colors until onToolbarSwatchReady supplies the swatch.
        applyThemeColors(-1);        // temporary values before toolbar colors finalized

    }

    /**
     * When true and both the playlist and the service exist, refreshPlaylistAdapter or
     * onServiceConnected plays track 0. onCreate clears it.
     */
    private boolean autoPlayPending;

    /**
     * Binds both services, registers the four receivers, and draws the current playback state.
     * onStop reverses each step, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds only if not connected and no bind is outstanding. bindRequested is set before the
        // call so a second onStart before the connection completes does not bind again.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            /* Bind to AudioService Service */
            Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Kept false if bindService fails, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every service broadcast that AudioServiceReceiver dispatches on.
        if (serviceReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            // Each category on an incoming intent must appear in the filter, so adding the default
            // category lets intents that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers load, not-loaded, save, expand and error results from the playlist manager.
        if (playlistReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Any cache status, download or delete broadcast causes the rows to be redrawn.
        if (cacheReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Run before the service connects, this shows the idle state. onServiceConnected runs it
        // again with real data.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists act here. A manager status of EXPANDED starts a fresh expansion,
     * SAVED reloads the file with a 24-hour max age, and any other status leaves the playlist as
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // expand playlist if needed
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status
                    = Audio199381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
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
        // Saves the first fully visible row so restoreListPosition can scroll back to it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Requests the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // insert content ad
        final LinearLayout smallAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, smallAdLayout);
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters all
     * receivers, forgets cached views, and collapses refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist to file
        if (playlistExpandable && !Audio199381_PlaylistManager.isSavingOrExpanding(Audio199381.this)) {
            // Skipped while the manager is already saving or expanding. expandPlaylist sends
            // SAVE_AFTER_EXPANDING, so an expansion in progress is followed by its own save.
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is outstanding. Clearing both flags lets the next
        // onStart bind again.
        if (serviceConnected || bindRequested) {
            // Unbind from AudioService Service
            unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        // Dropping these cached views forces later code to look them up again. setStatusText and
        // updatePlaybackUi both do so.
        titleView = null;
        seekBar = null;

        // Also clears startProgressOnReady, so progress does not restart when the menu is created
        // again.
        stopRefresh();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        // Stops the timer so its runnable no longer runs against this activity's views.
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * Records that the instance is being retained. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads. The flags and text fields are written unconditionally,
     * so nulls and falses round-trip as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // data for getting track info
        if (pendingTrack != null) {
            // Stored only when a fetch is pending. Its absence makes onCreate treat the fetch as
            // finished.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is open. Otherwise the key is
        // absent and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position of track info text
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved so onPrepareDialog can refill a recreated dialog without
        // fetching again.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Keeps a deferred refresh-progress request and the refresh menu choice across recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist with id, modes and owner class but no tracks, puts it in the manager's
     * static slot, and starts the EXPAND action with the resource array ids.
     * PlaylistManagerReceiver installs the PLAYLIST_EXPANDED result.
     */
    private void expandPlaylist() {

        // The intent targets the manager through the application context.
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio199381_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199381/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Id, load mode and modes match the static path in onCreate.
        Playlist playlistToExpand = expander.build();

        // put the playlist into the static property of PlaylistManager
        Audio199381_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        // leave the playlist to be expanded
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199381_track_files);
        // The manager gets the resource array ids for files, titles, descriptions and track types,
        // which are the same arrays onCreate uses to build a static playlist.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199381_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199381_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199381_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // sends no save request.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The static playlist slot is set before this call.
        startService(intent);

        // show the refresh progress
        startRefresh();
    }

    /**
     * Attaches a new adapter on the first call and only swaps its playlist afterwards. It then
     * restores the scroll position and handles pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio199381));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restoration runs after every playlist swap, using the row index stored by
        // saveListState.
        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist. If either is missing,
        // onServiceConnected handles autoplay instead.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 3 and the service stopped, track 3 plays. If the service
            // is paused on this same playlist, nothing starts, but autoPlayTrack is still reset to
            // -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is idle, or paused on a different playlist,
                // so the user's own paused track is not overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whether or not playback started, so autoplay is attempted at most once.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClicked(int trackIndex) {
        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor, then, if the service exists, gives it this playlist from position
     * 0 with auto-resume off and sends the PLAY action with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is checked through the adapter. If there is none, the method returns, but the
        // playlist cursor has already moved.
        PlaylistAdapter adapter
                = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item
                = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        // The playlist, start position and auto-resume flag are set on the service object before
        // the PLAY intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The action string and target class both come from the service instance itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view lets updatePlaybackUi write the new now-playing text.
            titleView = null;

            // bind service if not already bound
            if (!serviceConnected) {
                // If not yet connected, it binds with the play intent and leaves updatePlaybackUi
                // to onServiceConnected. Otherwise the UI refreshes now.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Saving user settings

    private SharedPreferences getPrefs() {
        // A named preferences file shared by every activity that uses this name. It is separate
        // from getPreferences, which holds list position.
        return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and SharedPreferences, in
     * that order, then shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        // commit writes synchronously, so getRepeatMode sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // null or empty messages are skipped. The menu handlers pass null, so only button taps
        // show a toast.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reshuffles the local playlist when shuffle is chosen, then updates the service's playlist,
     * the indicator, SharedPreferences and an optional toast.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist can be a different object from this.playlist or the same one,
        // because onServiceConnected may adopt the service's instance.
        Playlist activePlaylist
                = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is shuffled only when hasSameOrder(this.playlist) is
                    // false. Without a local playlist it is always shuffled.
                    if (!activePlaylist.hasSameOrder(this.playlist)) {
                        activePlaylist.shuffle();
                    }
                } else {
                    activePlaylist.shuffle();
                }
            }
        }

        // Choosing SEQUENTIAL only changes playOrder. No list is reordered here.
        updateShuffleButton(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. The fallbacks apply only when loadRepeatMode returns null, which
     * happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        // Fallback order is the local playlist's mode, then the service's mode, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder order = loadShuffleMode();
        if (order == null) {
            if (this.playlist != null) {
                order = playlist.playOrder;
            } else if (this.audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * When nothing is stored, the default name OFF is used, so a fresh install yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name
                    = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not an exact
            // RepeatMode constant name.
            return Playlist.RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

    /**
     * When nothing is stored, the default SEQUENTIAL name is used. valueOf throws on any stored
     * name that is not a PlayOrder constant.
     */
    private Playlist.PlayOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name
                    = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name());
            return Playlist.PlayOrder.valueOf(name);
        } else {
            return null;
        }
    }

    /**
     * Scroll to the remembered position in a list.
     */
    private void restoreListPosition() {
        // Uses the activity's private preferences, the same file saveListState writes. Without a
        // saved value it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the scroll row plus the playlist's playback state name and current index, all in one
     * commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Returns NO_POSITION (-1) when no row is completely visible, for example when one
            // tall row fills the screen.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoreListPosition never scrolls to a negative row.
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        // playbackState must be non-null here, since its name() is called.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shapes the options menu from flags: share is forced into the toolbar or removed, and
        // refresh is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Makes share always appear in the toolbar with the share icon.
        if (shareMenuEnabled) {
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
        // Keeps the refresh item for expandable playlists. A startRefresh that ran before the menu
        // existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefresh();
            }
        } else {
            // Clearing refreshItem makes startRefresh defer and stopRefresh do nothing.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        MenuItem item = m.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menu = item.getSubMenu();
            if (menu != null) {
                Playlist.PlayOrder mode = this.getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = (mode == Playlist.PlayOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = menu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = m.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menu = item.getSubMenu();
            if (menu != null) {
                int itemId;
                // Example: a stored ALL_TRACKS checks repeat_mode_all. Any unlisted mode falls to
                // repeat_mode_off.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = menu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Maps menu ids to actions. Unhandled items, including both shuffle choices since they leave
     * handled false, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Saves the list position before expanding, so the reloaded list can scroll back to
            // the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's current track if one exists, otherwise from the
            // playlist's current item, otherwise from the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: now-playing text "Song" gives listening_to with "Song". The
                    // no_track string is excluded so the idle label is never shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // For a remote item the URI is appended after a space.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack wraps its result in listening_to itself.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to a listening-to line naming the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameResId));
                }

                // A plain-text ACTION_SEND intent started directly, without a chooser.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Neither shuffle choice shows a toast, because the message argument is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // Each repeat choice applies only when a playlist is loaded, and counts as handled
            // only then.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // This option only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Sends the service's stop action when connected. The item is handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * true only when the service exists, the local playlist exists, and isSamePlaylist reports the
     * service's playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist
                = (audioService != null) ? audioService.getPlaylist() : null;
        return ((audioService != null) && ((playlist != null)
                && (playlist.isSamePlaylist(servicePlaylist))));
    }

    /**
     * Each entry uses its group id as the action code and its item id as the row index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        // Invalid indices produce an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row's item exists, and the header
                // shows its title.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone-capable device. Notification,
            // alarm and share need only their flags.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index. Each recognized group
     * reports handled even if its guards stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        boolean checkedPermission = false;
        // The row index comes from the item id that populateContextMenu set.
        int index = item.getItemId();

        // -1 means the item is not one of this screen's row entries, so super handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries first need WRITE_SETTINGS. With it, the flow goes straight to the
            // storage permission check. Without it, the system settings screen is shown first, and
            // onActivityResult continues from there.
            case 1:     // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestAndApply(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                handled = true;
                break;
            case 2:     // notification sound
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndApply(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                handled = true;
                break;
            case 3:     // alarm sound
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndApply(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, index);
                    }
                }
                handled = true;
                break;
            // Builds a text share for the chosen row. A missing playlist or missing item shows a
            // toast instead.
            case 4: {   // share
                if (this.shareContextEnabled) {
                    Intent playIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // describeTrack always wraps its text in listening_to.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, appNameResId));
                            }
                            playIntent = new Intent(Intent.ACTION_SEND);
                            playIntent.setType("text/plain");
                            playIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (playIntent != null) {
                        startActivity(playIntent);
                    }
                }
                handled = true;
                break;
            }
            // Stores the item and shows the progress dialog. onPrepareDialog starts the matching
            // fetch.
            case 6:     // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            // Downloads a cacheable, non-live track and plays it afterwards. The PLAY intent is
            // wrapped in a PendingIntent that the cache service fires when the download completes.
            case 11: {  // download the track, then play it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Live streams and non-cacheable items are skipped without feedback.
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // The two RequestCodes.next() values keep the play and load PendingIntents
                        // distinct.
                        int pendingRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries the index, player type 0, playlist id, manager
                        // action prefix and title. The title is included only when non-empty.
                        Intent trackIntent
                                = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY",
                                null, this, AudioService.class);
                        trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
                        trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio199381_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", trackTitle);
                        }
                        // The nested load PendingIntent lets the service reload the playlist file
                        // by name when it plays.
                        Intent loadIntent
                                = Audio199381_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        trackIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // PendingIntent.getService with flags 0 can return an existing matching
                        // PendingIntent. A null result shows an error toast.
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, pendingRequestCode, trackIntent, 0);
                        if (pendingIntent != null) {
                            // The bound service is used directly when present, passing the
                            // PendingIntent and two flags.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // When unbound, the DOWNLOAD action is started with the URI,
                                // autoplay true and the PendingIntent as extras.
                                Intent startIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Same eligibility as group 11, but downloads without an autoplay intent.
            case 12:    // start download but do not autoplay
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // The bound path calls download directly. The unbound path starts the
                        // DOWNLOAD action with autoplay false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Needs the bound cache service, since there is no intent path for cancelling.
            case 13:    // remove the download
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both start the row's track.
            case 14:    // play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:    // play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:    // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // The start position is reset and auto-resume turned off before sending the
                    // action.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case 17:    // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Rewinds the row's track. If it is the service's current track, it seeks to 0 and
            // zeroes its cache progress. For any other row, only the cache progress is zeroed,
            // which needs the bound cache service.
            case 18:    // restart track from position 0 and do not autoplay
                if ((audioService != null) && (playlist != null)) {
                    // seekTo(0) is called directly on the service object, not through an intent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        checkedPermission = true;
                    } else if (cacheService != null) {
                        // For a row that is not playing, only the stored cache progress is reset.
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        checkedPermission = true;
                    }
                    // Despite its name, checkedPermission only records that progress changed, so
                    // the rows are redrawn.
                    if (checkedPermission) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the cached file through the bound service, or starts the DELETE action with
            // the URI when unbound.
            case 19:    // delete from the stream cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent
                                    = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If missing, it explains or
     * requests. If granted, it applies the sound at once and clears the pending fields.
     */
    private void requestAndApply(int requestCode, int listIndex) {
        this.requestCode = requestCode;
        this.requestType = listIndex;
        // When shouldShowRequestPermissionRationale is true, a confirm dialog asks first.
        // Otherwise the system prompt is requested directly, using the stored requestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    // Both buttons share this listener, which tells them apart by which. The
                    // negative button and any other value drop the pending action.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The requestCode field doubles as the permission request code, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio199381.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio199381.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio199381.this.requestCode = -1;
                                Audio199381.this.requestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog (back or tap outside) drops the pending action the same
                // way as the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio199381.this.requestCode = -1;
                        Audio199381.this.requestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission previously granted
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type. Any other code applies
                // nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Both fields are cleared after applying, so a later onActivityResult does not repeat
            // the action.
            this.requestCode = -1;
            this.requestType = -1;
        }

    }

    /**
     * One listener handles both buttons, and a separate cancel listener covers dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        buttonListener)
                .setNegativeButton(android.R.string.cancel,
                        buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * The request code picks the sound type, and requestType supplies the row index saved by
     * requestAndApply.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Cancelled requests deliver empty arrays, so the length check comes before reading
            // index 0.
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared for every code, including ones passed to super.
        this.requestCode = -1;
        this.requestType = -1;
    }

    /**
     * Stores the pending action and explains the need for WRITE_SETTINGS. Confirming opens the
     * system screen, whose return reaches onActivityResult as REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int listIndex) {
        this.requestCode = requestCode;
        this.requestType = listIndex;

        // Explain to the user why you need write settings permission.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            // Positive launches the settings screen and leaves the pending fields set. Negative or
            // any other button clears them.
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch an Intent with action ACTION_MANAGE_WRITE_SETTINGS
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its entry.
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        Audio199381.this.startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio199381.this.requestCode = -1;
                        Audio199381.this.requestType = -1;
                        break;
                }
            }
        };
        // Dismissing the explanation drops the pending action.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio199381.this.requestCode = -1;
                Audio199381.this.requestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Below API 23 (M) no runtime check exists, so this returns true. From M on, it asks
     * Settings.System.canWrite.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        // Checks if WRITE_SETTINGS permission was already granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears fetch state right away, then builds the display fields and shows the info dialog on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Everything that touches dialogs and fields runs inside the posted Runnable.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed so the next showDialog creates a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // build description of the stream info, if it was retrieved
                    if (streamInfo != null
                            && streamInfo != StreamInfo.empty()) {
                        // Builds the title and stream block only when the result is non-null and
                        // not the StreamInfo.empty() value.
                        String lineSeparator
                                = java.lang.System.getProperty("line.separator");
                        // Example: title "Radio" with song "Tune" becomes "Radio", a blank line,
                        // then "Tune". An empty song title leaves just "Radio".
                        trackTitle = (streamInfo.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator
                                + streamInfo.getSongTitle()
                                : item.title;
                        // Five lines: online or offline status (any non-zero status counts as
                        // online), current and unique listeners, peak, max and bitrate.
                        trackShoutcast
                                = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        // Without stream info the stream block is empty, so onPrepareDialog hides
                        // that section.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // These fields are always blanked here, so their sections stay hidden for this
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new dialog starts at the top, unlike a restore, which keeps the saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * Only drops the reference to the running fetch.
     */
    void clearTrackInfo() {
        metadataTask = null;
    }

    /**
     * Only resets the saved scroll offset.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Only clears the pending item.
     */
    void prepareTrackInfoDialog() {
        pendingTrack = null;
    }

    /**
     * false for a null URI or one equal to lastBadHtml. Live streams get a metadata fetch only
     * when this is true.
     */
    private boolean isTrackChanged(String uri) {
        return (uri != null
                && !uri.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because AlertDialog supplies the container.
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // save records the dialog as closed.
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

            // An indeterminate progress dialog shown while metadata loads.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog only when a fetch is
                        // running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For track info it fills the views, and for the
     * progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section (artist, album, year, stream, description) shows or
                    // hides its heading, divider line and text together, based on whether its text
                    // is non-empty.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView1 != null) {
                            textView1.setText(trackArtist);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) { labelView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView1 != null) { textView1.setVisibility(View.GONE); }
                    }

                    // Album section, same rule.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView2 != null) {
                            textView2.setText(trackAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) { labelView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView2 != null) { textView2.setVisibility(View.GONE); }
                    }

                    // Year section, same rule.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView textView3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView3 != null) {
                            textView3.setText(trackYear);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) { labelView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView3 != null) { textView3.setVisibility(View.GONE); }
                    }

                    // Stream details section, same rule, filled from trackShoutcast.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView4 != null) {
                            textView4.setText(trackShoutcast);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) { labelView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView4 != null) { textView4.setVisibility(View.GONE); }
                    }

                    // Description section. Scroll restoration happens only inside this branch, so
                    // it applies only when a description is shown.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView textView5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView5 != null) {
                            textView5.setText(trackDescription);
                            textView5.setVisibility(View.VISIBLE);
                            // restore scroll position of track info text
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the text.
                                // Scrolling before layout is clamped to the not-yet-measured
                                // content size.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) { labelView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView5 != null) { textView5.setVisibility(View.GONE); }
                    }
                }
                break;
            // Starts the fetch for pendingTrack. A missing item posts an error toast instead.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams use the stream metadata fetch. All other items read tags from
                    // an asset or a file.
                    if (item.type.isLiveStream()) {
                        // read metadata from icecast or shoutcast streams
                        final String uri = item.uri;
                        // A URI equal to lastBadHtml skips the network fetch and shows basic info
                        // through StreamInfo.empty().
                        if (isTrackChanged(uri)) {
                            pendingTrack = item;
                            // The callback object receives the result for this item, and the task
                            // reference is kept so cancellation can reach it.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio199381PlaylistCallback(this, item));
                            metadataTask = task;
                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // read metadata from local files
                        pendingTrack = item;
                        // One listener type serves both the asset and the file branches.
                        final TrackInfoListener taskListener = new Audio199381TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(taskListener);
                            metadataTask = task;
                            try {
                                String assetName = item.uri;
                                // Example: folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3". A null or empty folder opens the uri as given.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset or a compressed
                                // one.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and a fallback is posted,
                                // so the progress dialog does not stay open.
                                e.printStackTrace();
                                // log error and just show basic info
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio199381TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(taskListener);
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No pending item, for example after the progress dialog was cancelled, posts
                    // an error toast.
                    if (handler != null) {
                        handler.post(new Audio199381ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * The result code is ignored. The write-settings permission is checked again, because that is
     * the only way to know whether the user granted it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continues with the stored action, which now goes on to the storage
                    // permission check in requestAndApply.
                    if (this.requestCode != -1 && this.requestType != -1) {
                        // permission granted, attempt to apply based on selected settings action
                        requestAndApply(this.requestCode, this.requestType);
                    }
                } else {
                    // user did not approve the write settings permission
                    this.requestCode = this.requestType = -1;
                }
                break;
        }
        // super is called for every request code, after local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as a phone. Only a device that reports PHONE_TYPE_NONE is
     * treated as non-phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * ringtone type only on a phone. Any failure shows a toast and starts nothing.
     */
    private void setRingtone(int listIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // Invalid indices, including -1 from a cleared requestType, yield a null item and
                // the could-not-get toast.
                AudioItem item = (playlist.isValidIndex(listIndex))
                        ? playlist.getItem(listIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams are not supported for custom ringtones
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone check applies only to TYPE_RINGTONE. Notification and alarm sounds
                    // are allowed everywhere.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        // a ringtone is not supported on wi-fi-only (non-phone) device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the sound type. Its
                    // result broadcasts reach SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }  else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three sound types used here. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * true only for the MEDIA_MOUNTED state. A read-only mount fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with " "
     * plus the URI appended for remote items. With no title, the URI alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null
            && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // Parts that are null or empty count as absent. The parenthesis appears only if at
            // least one part is present.
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            shareText = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                shareText = shareText + " (";
                if (hasArtist) {
                    shareText = shareText + artist;
                    if (hasAlbum) {
                        shareText = shareText + ", " + album;
                    }
                    if (hasYear) { shareText = shareText + ", " + year; }
                } else if (hasAlbum) {
                    shareText = shareText + album;
                    if (hasYear) { shareText = shareText + ", " + year; }
                } else if (hasYear) {
                    shareText = shareText + year;
                }
                shareText = shareText + ")";
            }
            if (audioItem.isRemote()) {
                if (shareText.length() > 0) shareText = shareText + " ";
                shareText = shareText + audioItem.uri;
            }
        } else if (audioItem != null) {
            // An untitled item falls back to its URI, or to an empty string if that is empty too.
            String fileName = audioItem.uri;
            if (fileName != null && fileName.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        // The text is always wrapped by R.string.listening_to, even when it is empty.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Dispatches on view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {

            if (audioService != null) {
                // start playing the current item in this playlist
                audioService.setPlaylist(playlist);
                // Start position is reset. Unlike playTrack, auto-resume is left unchanged.
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // When the service plays this playlist, the service's previous action runs. Otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            // Same split as previous: next through the service, or a local MANUAL advance.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two orders and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Expands the refresh item's action view. Without the item yet, it sets startProgressOnReady
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            // start the progress once the refresh menu item exists
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the action view if present and always drops the deferred start.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // UI management

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Takes the service from the binder, redraws playback, reconciles playlists, runs pending
        // autoplay, and syncs the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceReference. audioService is null-checked
            // before the playlist work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();

            // A paused service stops the blinking so the time stays on screen.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkController.stop();
                }
            }

            if (playlist != null && audioService != null) {

                // Three cases. An empty service takes this playlist. A service on the same
                // playlist becomes the shared instance. A service on a different playlist is left
                // untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // give the service this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's playlist instance, so both share the same items
                    playlist = servicePlaylist;
                    // After adopting the service's instance, the adapter is pointed at it so rows
                    // show the service's state.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter
                            = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic play-first request. Both
                // flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from preferences, because the service may report different
            // modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService still points at the old instance until
            // onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Selects the cache file, merges in the screen-specific cache file, then reconciles every row
     * in a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selection comes before merging, so the merge goes into the selected cache.
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.loadAndMerge(MERGE_CACHE_FILENAME);
            // A new task is created on each connection. onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio199381.this;
            cacheTask.execute();
        }

        // Drops the bound flag and the tracker. cacheService itself is kept.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTracker = null;
        }
    };

    /**
     * Rows show each track's cache state, so any cache broadcast redraws the whole list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // do not affect the UI if not viewing the playlist that the audioservice is playing
            if (!isPlayingThisPlaylist()) return;

            // STATE_CHANGED sets controls per state and then redraws all rows.
            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {

                String state
                        = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.PlaybackState constant. A
                // missing extra or an unknown name throws from valueOf.
                AudioService.PlaybackState serviceState
                        = AudioService.PlaybackState.valueOf(state);
                // Paused is the only state that stops the blink timer. Preparing, playing and
                // stopped all start it.
                switch (serviceState) {

                    // Preparing shows the track text, switches to the pause button and resets
                    // position to zero.
                    case Preparing:
                        // display the current track title
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Playing redraws from the service, which also posts the progress ticks.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startBlinking();
                        break;

                    // Stopped clears the status unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Paused shows play, stops blinking and makes the time visible again.
                    case Paused:
                        setPlayPauseVisible(false);
                        blinkController.stop();
                        // The last tick may have hidden the time; paused, it stands still and shown.
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        // ignore the state
                        break;
                }

                // Row states are redrawn after every handled state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing SEEK_POSITION extra is read as 0. Nothing changes when no seek bar is
                // cached.
                if (seekBar != null) {
                    int position
                            = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText
                        = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped and the
                // status is not no_track blanks the status.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);

            } else if ("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do

            } else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                // Service errors replace the status text. A missing message is ignored.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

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
     * Installs playlists that the manager loads or expands, and keeps the service, adapter and
     * indicators in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            // PLAYLIST_LOADED installs the manager's playlist with the saved modes, syncs the
            // service, redraws, and saves the file again.
            if ("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. A service with no playlist counts as the same.
                boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before replacing the playlist, so preferences rather than the
                // loaded file decide them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist currentPlaylist
                        = Audio199381_PlaylistManager.getCurrentPlaylist();
                // A null static slot leaves the current playlist in place.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Reconciles the service's current index with the new playlist before the
                    // service receives it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is written back to the same file.
                    savePlaylistToFile();

                    // Sets the playlist on the service a second time with start position 0 when it
                    // was on the old playlist or had none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkController.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to expansion from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same installation as PLAYLIST_LOADED, without a save request, since
                // expandPlaylist asked for SAVE_AFTER_EXPANDING.
                boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist currentPlaylist
                        = Audio199381_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Refresh progress stops after every expansion result, even when the slot was
                // empty.
                stopRefresh();

            } else if ("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.broadcast.ERROR".equals(action)) {

                // valueOf throws on a STATUS value that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING stops refresh progress.
                status = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING:
                            break;

                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing happens. With a service that has no
        // playlist, the new one is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceListing = audioService.getPlaylist();
            if (serviceListing != null) {
                Playlist.prepareComparison();
                // Index reconciliation runs only when the service's list does not match
                // this.playlist.
                if (!serviceListing.matches(this.playlist)) {
                    // A different playlist returns before setPlaylist, so the service keeps
                    // playing its own list.
                    if (!serviceListing.isSamePlaylist(newPlaylist)) {
                        // the playlist has completely changed, so leave the service alone
                        return;
                    }
                    // Keeps the service's index when it still points at the playing item.
                    // Otherwise it looks up the playing item in the new playlist, first as an
                    // object, then by URI.
                    int currentIndex = serviceListing.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceListing.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Example: the service plays URI X; the new list holds X at index 6 but
                        // not the same object, so the URI lookup gives 6. With no current item the
                        // index becomes -1.
                        if (currentItem != null) {
                            // look up the audioitem itself
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // if that fails, then look up the audioitem by uri
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Invalid indices such as -1 leave the new playlist's own cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist inherits the service's playback state, whether or not the index
                // was reconciled.
                newPlaylist.playbackState = audioService.getState();
            }
            // The playlist is always handed over with start position 0 when a service exists.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist file. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxWebAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.action.LOAD", null, this,
                Audio199381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Example: onCreate passes 86,400,000 normally and 0 during a track-info restore.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxWebAgeMillis);
        startService(intent);
    }

    /**
     * Sends the playlist through the manager's static slot, set before startService, and starts
     * the SAVE action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.action.SAVE", null, this,
                Audio199381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // put the playlist into the static property of PlaylistManager
        Audio199381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * true only when the cache service is bound, the name is non-empty, and the cache's path for
     * it exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and the service's
     * playback state in the background, then redraws rows on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio199381 activity;

        @Override
        protected final Boolean doInBackground(Integer... params) {
            boolean changed = false;

            // Requires both a playlist and the cache service. Otherwise it returns false and the
            // rows are not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network flags are read once per run.
                boolean hasWifi = NetworkState.isAvailable();
                boolean hasMobile = NetworkState.isAutoDownloadEnabled();

                // The service branch also updates playback states. The branch without a service
                // only checks files.
                if (activity.audioService != null) {
                    boolean audioPlayerHasCurrentPlaylist
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // item for every row.
                    AudioItem currentItem = (audioPlayerHasCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    Playlist list = activity.playlist;
                    int count = list.size();
                    // isCancelled is checked each iteration, so cancel(true) in onStop ends the
                    // loop at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry is unprotected when its file is missing. Because
                                // hasFile also requires hasWifi, it is unprotected whenever
                                // hasWifi is false as well.
                                if (cacheItem.cached) {
                                    boolean hasFile = hasWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not marked cached is protected if its
                                    // file is found, or reset to NONE if not. Either way the
                                    // result counts as a change.
                                    boolean hasFile = hasWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setProtected(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // if queued for download, then restart the download
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A queued download restarts only when hasMobile is true and the
                                // item is cacheable and not live.
                                if (hasMobile && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING records for rows other than the
                                    // service's current item become STOPPED.
                                    if (!audioPlayerHasCurrentPlaylist || !isCurrentItem) {
                                        // the item is no longer playing, so mark it stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update the item state based on the audio service state
                            if (audioPlayerHasCurrentPlaylist && isCurrentItem) {
                                // The current row takes STREAMING or PLAYING from the service
                                // while playing, or PAUSED while paused. A stopped service leaves
                                // it as is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audioService, so only check the downloaded files
                    Playlist list = activity.playlist;
                    int count = list.size();
                    // Without a service, only the file checks from the other branch run.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile = hasWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = hasWifi && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setProtected(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // true if any record was changed, which triggers a redraw in onPostExecute.
            return changed;
        }

        /**
         * Runs on the main thread. The rows are redrawn only for an uncancelled run that changed
         * records.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && (changed)
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing extra is done on cancellation.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows the idle state when the service is absent or plays another playlist. Otherwise it
     * loads duration, position, title and button state from the service and starts progress ticks.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, which also restores the field that onStop nulled.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Idle state: seek bar disabled and zeroed, times "0:00", status no_track, time
            // blinking, rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                // Active branch: the seek bar accepts touches.
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress both use the service's own duration and position values, so
                    // the units match.
                    seekBar.setMax(audioService.getDuration());

                    // Status is refreshed when no title view is cached, no status is known, or the
                    // idle text is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setStatusText(nowPlayingText);
                    }

                    int pos = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0 and "0:00". A total of -1
                    // likewise shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Displaying Total Duration time
                    int total = audioService.getDuration();
                    // When the service is playing, the first progress tick is posted
                    // PROGRESS_UPDATE_DELAY ms later.
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Running this thread after 1000 milliseconds
                    if (audioService.isPlaying()) {
                        // updating progress bar
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags (fromTouch)
                // seek the service, and only on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Update timer on seekbar
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Final button state: pause when the service is playing, play otherwise.
                setPlayPauseVisible(audioService.isPlaying());

            }

        }
    }

    /**
     * Zeroes the seek bar and time label, looking up the bar if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * 1000 ms between progress ticks.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;      // 1 sec

    /**
     * Each tick shows the service's position and reposts itself only while the service is playing,
     * so ticks stop on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get current player position and update ui with current time
                    int currentDuration = audioService.getPosition();
                    // Valid positions are shown in seconds format. For -1, progress gets -1, which
                    // ProgressBar clamps into its range, and the label shows "0:00".
                    if (currentDuration != -1) {
                        seekBar.setProgress(currentDuration);
                        setCurrentTime(TimeFormatter.format(currentDuration));
                    } else {
                        seekBar.setProgress(currentDuration);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Running this thread after the update delay
                        seekBar.postDelayed(this, PROGRESS_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing and on this playlist, and the play button shows in
     * every other case. Buttons are looked up lazily.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the current drawable with primaryColor. Off resets to the shuffle drawable
     * tinted with secondaryColor.
     */
    private void updateShuffleButton(Playlist.PlayOrder order) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat drawable,
     * tinted primaryColor when active and secondaryColor when off.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text. The toast is created once and then only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached. If it is missing, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lazily cached like the total-time view. startBlinking needs this field already set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text first so onSaveInstanceState keeps it, even when the title view cannot be
     * found.
     */
    private void setStatusText(String text) {
        statusText = text;      // kept for onSaveInstanceState

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) { this.titleView.setText(text); }
    }

    /**
     * Starts blinking only once currentTimeView has been looked up, so callers set the time first.
     * The view is made visible at the start.
     */
    private void startBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable toggles the current-time view between visible and invisible on each run of the
     * timer. stop is called on pause and in onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The toggle runs only while the time view is cached, so blinkOn does not change while
            // it is missing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

}
