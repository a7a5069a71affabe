/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls, playing them through a
 * bound AudioService and tracking downloads through a bound AudioCacheService. The playlist comes
 * straight from array resources or, when Playlist.isExpandable says so, from
 * Audio199371_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them. A requested auto-play track is handled by whichever arrives last,
 * the service connection or the playlist. Context-menu actions set a track as ringtone,
 * notification or alarm sound, share it, show its metadata or manage its cached copy.
 */
package com.mivorio.dev658544.app673735;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio199371
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sFirstLaunch = true;
  /**
   * Static, so one instance serves every Audio199371; isParentReachable passes it this activity
   * and the key "material".
   */
  private static MivorioActivity.ParentChecker adHelper = new MivorioActivity.ParentChecker();
  /**
   * Background color given to the music controls bar by onToolbarSwatchReady; it changes only when
   * a swatch color other than -1 arrives.
   */
  private int controlsColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored with the instance, and updatePlayerControls and the receivers compare it with the
   * no_track string before overwriting the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart and again in onServiceConnected; onStop unbinds
   * cacheConnection only while it is true.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created on each cache-service connection and cancelled in onStop; its background pass reads
   * this activity's fields through its owner reference.
   */
  private Audio199371.CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track-info dialog (id 2); onSaveInstanceState reads the scroll offset of
   * its scrollview child while that dialog is showing.
   */
  private View trackInfoView;
  /**
   * Scroll offset and field texts of the track-info dialog. They are saved and restored with the
   * instance, so a recreated dialog shows the same text at the same position; applyStreamInfo
   * fills them for streams.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details the progress dialog (id 3) is fetching. Non-null in saved state makes
   * onCreate treat the info as still being fetched; it is cleared when the info arrives or the
   * fetch is cancelled.
   */
  AudioItem pendingTrackItem;
  MetadataTask trackInfoTask;
  /**
   * Compared with a live stream's uri in isNewStatus: when equal, no stream metadata is fetched
   * and the info dialog opens with empty stream info. Declared volatile, so every read sees the
   * latest write from any thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through Audio199371_PlaylistManager rather than being built
   * directly; it also enables the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the service and the playlist are ready;
   * onServiceConnected and refreshPlaylistView clear it after acting.
   */
  private boolean pendingPlaylistStart;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item of the options menu, or null while the menu doesn't exist or has no refresh
   * action; the spinner helpers expand and collapse it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
   * start the spinner once the item is found; it is also saved with the instance.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh item; set when the playlist turns out to be
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is up; cleared by its OK button and by cancelling it, and
   * saved so onCreate knows the dialog was open.
   */
  boolean showingTrackInfo;
  private Playlist currentPlaylist;
  private CacheRequest cacheState;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once, and sharing
   * uses it for the fallback text.
   */
  int appNameResId = -1;
  /**
   * Context-menu group waiting for a permission step (1 ringtone, 2 notification, 3 alarm), or -1
   * when none. It also serves as the request code for the storage permission request.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the track index passed along with pendingRequestCode; -1 when nothing is pending. Both
   * are reset together whenever the permission flow ends or is abandoned.
   */
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single Toast reused by showToast, so a new message replaces the shown one instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Tints for the controls; applyToolbarColors replaces these defaults from the toolbar theme or a
   * swatch color. Primary marks transport controls and active modes, secondary the shuffle and
   * repeat indicators while off.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
   * true from a bindService call until onStop, so onStop unbinds even when the connection never
   * arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches: the first four decide which context-menu entries appear and whether their
   * selection is acted on; shareOptionEnabled keeps or removes the share item of the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * Phase of the paused-time blink; flipped on every tick of blinkHandler.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there; the
   * track-info code uses it to reach the UI.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so a
   * recreated activity does not replay it; -1 means none.
   */
  private int pendingAutoPlayTrack = -1;
  /**
   * Player service connection. On connect it reconciles this screen's playlist with the one the
   * service holds and then starts any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; audioService can still end up null, which
      // each check below allows for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Repaint seek bar, times and title now that the service can be asked; paused playback of
      // this playlist also starts the elapsed-time blink.
      updatePlayerControls();
      isDebugEnabled();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // Reconciliation: a non-empty service playlist that isSamePlaylist as ours replaces our
      // instance, so index and state follow what is playing; a null or empty one is given ours. A
      // non-empty different playlist is left alone, so another screen's playback keeps going.
      if (currentPlaylist != null && audioService != null)
      {
        Playlist playlist = audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0)
        {
          if (currentPlaylist.isSamePlaylist(playlist))
          {
            currentPlaylist = playlist;
            audioService.startPosition = 0;
            audioService.setAutoResume(isAutoPlayEnabled());
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        // An intent track wins over pendingPlaylistStart, and both are cleared. Example: launched
        // with AutoPlayTrack 3, playTrack(3) runs here as soon as the service connects, even if
        // the playlist broadcast came first while audioService was still null.
        if (pendingAutoPlayTrack >= 0)
        {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          pendingPlaylistStart = false;
        }
        else if (pendingPlaylistStart)
        {
          playTrack(0);
          pendingPlaylistStart = false;
        }
      }
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Cache service connection: on connect it opens the caches and starts a CacheSyncTask pass over
   * the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // The shared audio_cache.dat is selected first, then this screen's own Audio199371_cache.dat
      // is loaded and merged.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio199371_cache.dat");
      // owner must be set before execute, because doInBackground reads the playlist and both
      // services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio199371.this;
      cacheSyncTask.execute();
      isAutoPlayEnabled();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Clearing the flag lets the next onStart bind again.
      cacheServiceBound = false;
      cacheState = null;
      isAutoPlayEnabled();
    }
  };
  /**
   * Each tick flips the elapsed time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
   * view's space, so the controls do not shift while paused playback blinks.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Seek-bar poller: reads the service position, shows it, and reposts itself every 1000 ms while
   * the service is playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position; the seek bar is given -1, which ProgressBar
          // clamps to 0, and the text resets to "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // The loop ends by itself once playback stops or onStop nulls seekBar;
          // updatePlayerControls starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isDebugEnabled();
      }
    }
  };
  
  @Override
  protected boolean isParentReachable()
  {
    return adHelper.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio199371_activity_title);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Builds the controls and list, restores saved dialog and spinner state, then gets the playlist
   * by one of three routes: wait for a busy playlist manager, ask it to load a saved file, or
   * build the playlist directly from resources.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Must exist before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio199371_activity_title);
    // The controls are inflated into the stub; setInflatedId(-1) (View.NO_ID) lets the inflated
    // layout keep its own id, which applyToolbarColors and onToolbarSwatchReady look up. A failed
    // inflate hides the stub (8 is GONE).
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    // Play and pause are kept in fields because setPlayPauseVisible toggles them; the other
    // buttons only need this activity as their click listener.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppConfig.getAppNameResId(this);
    }
    boolean gettingTrackInfo;
    // gettingTrackInfo starts from the saved dialog flag and becomes true when a fetch was still
    // pending; either way loadPlaylist below gets a maximum age of 0 instead of one day.
    if (bundle != null)
    {
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    // Only a fresh start reads the auto-play extra; after recreation the bundle is present and the
    // track is not started a second time.
    if (intent != null && bundle == null)
    {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingPlaylistStart = false;
    // While the manager is not already loading or expanding, an expandable playlist is loaded from
    // Audio199371_playlist.json with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one
    // day), or 0 while track info is shown or fetched. Otherwise the playlist is built here and
    // shown at once.
    if (!Audio199371_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio199371_track_types, R.array.Audio199371_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Direct route: tracks come from the files, titles, descriptions and types array
        // resources, with the saved shuffle and repeat modes and this class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199371/playlist_3";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio199371_track_files, R.array.Audio199371_track_titles, R.array.Audio199371_track_descriptions, R.array.Audio199371_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.playOrder = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        currentPlaylist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is busy, so its broadcast will deliver the playlist. A fresh start still
      // decides expandability here, while a restored bundle already holds it; an expansion in
      // progress shows the spinner.
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio199371_track_types, R.array.Audio199371_track_files);
      }
      if (Audio199371_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Rotation of the default display is kept in lastRotation.
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 asks applyToolbarColors to take the colors from the toolbar theme.
    applyToolbarColors(-1);
  }
  
  /**
   * color -1 means take primary from the toolbar theme; a theme id of 0 leaves primaryColor
   * unchanged. secondaryColor starts equal to primary and is then derived from it by ThemeUtils.
   * Transport buttons, title and both times get the primary tint; shuffle and repeat get the
   * secondary tint.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else
    {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(primaryColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(primaryColor);
    }
  }
  
  /**
   * backgroundColor -1 leaves the controls background as it is; controlColor goes straight to
   * applyToolbarColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
  {
    if (backgroundColor != -1)
    {
      controlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsColor);
      }
    }
    applyToolbarColors(controlColor);
  }
  
  /**
   * Yields "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Binds the player and cache services and registers the four local receivers, each step guarded
   * so repeated starts do not double up; onStop reverses every step.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding blocks a second bindService between this call and onServiceConnected.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value right away, so a refused bind leaves it false
      // and the next onStart tries again.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters and
    // nulls it, so there is one registration per started period. LocalBroadcastManager delivers
    // only broadcasts sent inside this process.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Until the service connects this shows the idle state: disabled seek bar, zero times and the
    // no_track title.
    updatePlayerControls();
  }
  
  /**
   * Returning from the stopped state with an expandable playlist: if the manager last finished an
   * expansion, expand again; if it last saved, reload the saved file with the one-day maximum age.
   * Other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audio199371_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Records the list scroll position and the playlist's playback state before the activity may be
   * stopped or killed.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Saving is skipped while the manager is saving or expanding, so the file is not written by two
   * requests at once.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio199371_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // cancel(true) interrupts the background pass, and its loops also stop at the next isCancelled
    // check.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceBinding covers a bind whose onServiceConnected has not arrived yet; the connection is
    // released in that case too.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Dropping these views makes the next updatePlayerControls and setTrackTitle look them up
    // again; a null seekBar also ends the progressUpdater loop.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  
  /**
   * Cancels any metadata fetch and drops its pending item, releases the service reference and
   * stops the blink before the superclass tears the activity down.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (blinkHandler != null) {
      blinkHandler.stop();
    }
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Every key written here is read back in onCreate under the same name; a renamed key on one side
   * loses that value on recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only while the info dialog is shown and its scroll view exists.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  /**
   * Starts a fresh expansion by the manager service. The manager's current playlist is first
   * seeded with one carrying this screen's id, modes and owner class; the EXPAND request then
   * names the four array resources and the JSON file and asks for a save afterwards. The spinner
   * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199371_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio199371/playlist_3";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.playOrder = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio199371_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199371_track_files);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199371_track_titles);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199371_track_descriptions);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199371_track_types);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199371_playlist.json");
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }
  
  /**
   * Binds currentPlaylist to the list, restores the saved scroll position, then consumes a pending
   * auto-play if the service is present.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      // The first call creates the adapter; later calls only swap its playlist, so the
      // RecyclerView keeps the same adapter.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio199371));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    restoreListPosition();
    // Auto-play starts only when the service is stopped, or paused on a different playlist; &&
    // binds tighter than ||. Example: service paused on this very playlist with AutoPlayTrack 2,
    // nothing plays but the pending index is still cleared, so the paused track is not replaced.
    if (currentPlaylist != null && audioService != null)
    {
      if (pendingAutoPlayTrack >= 0)
      {
        boolean matches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      }
      else
      {
        if (!pendingPlaylistStart) {
          return;
        }
        boolean matches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(0);
        }
      }
      pendingPlaylistStart = false;
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClicked(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Moves the playlist cursor first, so the selection changes even without a service. Playback is
   * requested only when the adapter has an item at index and the service is known: the service
   * gets this playlist, starts at position 0 without auto-resume, and receives the play action
   * with TRACK_INDEX through startService, which keeps it running beyond the binding.
   */
  private void playTrack(int index)
  {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlayerControls rewrite the title with the new
      // track's text.
      trackTitleView = null;
      // When not bound, the same play intent is used to bind, and onServiceConnected refreshes the
      // controls.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }
  
  /**
   * Mode 0 is MODE_PRIVATE; shuffle and repeat choices are stored here under PLAYLIST_MODE and
   * REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", 0);
  }
  
  /**
   * Applies the mode to the service and the playlist, repaints the indicator and stores the
   * constant's name with commit, which writes synchronously. Only a non-empty message is toasted,
   * so menu choices (null) stay silent while the repeat button announces the change.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Shuffles our playlist when SHUFFLE is chosen. The service's playlist takes the same order
   * setting and is reshuffled only if hasSameOrder reports a different order or we have no
   * playlist, keeping both lists aligned.
   */
  private void setShuffleMode(Playlist.PlayOrder playOrder, String message)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(playOrder);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * getSavedRepeatMode defaults a missing key to OFF, so it returns null only when the preferences
   * object is null; only then do the playlist, service or OFF fallbacks apply.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (currentPlaylist != null) {
        repeatMode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * As with repeat, the saved value wins whenever preferences exist; SEQUENTIAL is the last
   * fallback.
   */
  private Playlist.PlayOrder getShuffleMode()
  {
    Playlist.PlayOrder playOrder = getSavedShuffleMode();
    if (playOrder == null)
    {
      if (currentPlaylist != null) {
        playOrder = currentPlaylist.playOrder;
      } else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      } else {
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return playOrder;
  }
  
  /**
   * valueOf throws IllegalArgumentException for a stored name that is not a constant; the setters
   * store name() values, which match.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.PlayOrder getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
  }
  
  /**
   * getPreferences(0) is this activity's private preference file; a missing listIndex scrolls to
   * row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, stored as 0.
   * The playlist's playback state name and current index are written in the same commit.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (currentPlaylist != null)
          {
            editor.putString("playerState", currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Share is pinned to the action bar with 2 (SHOW_AS_ACTION_ALWAYS) and given its icon, or
   * removed when sharing is off.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts now that refreshMenuItem is set.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  /**
   * Checks the submenu entries for the current modes before the menu opens; any order other than
   * SEQUENTIAL checks shuffle-on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * repeat-off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * handled 0 passes the item on to the superclass as well. Repeat choices need a playlist;
   * shuffle choices are applied and still passed on.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = 1;
      break;
    // The scroll position is saved first, because refreshPlaylistView for the new playlist scrolls
    // back to it.
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = 1;
      break;
    case R.id.repeat_mode_all: 
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_off: 
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single: 
      if (currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    // Prefers what the service is playing: its non-empty now-playing text, unless it equals
    // no_track, wrapped in listening_to, plus the item's uri for remote items. Otherwise the
    // playlist's current item goes through describeItem. An empty result falls back to
    // listening_to with the app name.
    case R.id.share: 
    {
      String text = "";
      if (audioService != null && audioService.hasTrack())
      {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
      {
        text = describeItem(currentPlaylist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = 1;
      break;
    }
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
      handled = 0;
      break;
    // Stop sends the stop action to the service through startService.
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = 1;
      break;
    default: 
      handled = 0;
      break;
    }
    return handled != 0 || super.onOptionsItemSelected(item);
  }
  
  /**
   * True only when the service is known and holds the playlist this screen shows; many controls
   * act on the service only then.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * The group id encodes the action and the item id the track position; onContextItemSelected
   * reads both back. Nothing is added for an invalid position. The info entry needs a real item,
   * and the ringtone entry also needs phone hardware.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
    {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneHardware()) {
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
  }
  
  /**
   * Item id -1 carries no track and goes to the superclass. Groups 1 to 3 go through the settings
   * and storage permission steps before setAsSound, 4 shares, 6 opens the info fetch and 11 to 19
   * manage playback and the cached copy. All known groups return true, even when nothing was done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        int reset = 0;
        switch (groupId)
        {
        // On API 23 and later WRITE_SETTINGS must be granted first; when it is, the flow goes
        // straight to the storage permission, otherwise to the settings screen.
        case 1: 
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestSaveFilePermission(1, itemId);
              break;
            }
            requestWriteSettingsPermission(1, itemId);
          }
          break;
        case 2: 
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestSaveFilePermission(2, itemId);
              break;
            }
            requestWriteSettingsPermission(2, itemId);
          }
          break;
        case 3: 
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestSaveFilePermission(3, itemId);
              break;
            }
            requestWriteSettingsPermission(3, itemId);
          }
          break;
        case 4: 
          if (shareEnabled)
          {
            // describeItem builds the text, and an empty result falls back to the app-name text.
            // Failures show a long toast (1 is LENGTH_LONG) and start nothing.
            if (currentPlaylist != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(itemId);
              if (audioItem != null)
              {
                String text = describeItem(audioItem);
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Download, then play. A play intent for AudioService with the track index, playlist id,
          // manager prefix and title is wrapped in a PendingIntent the cache service receives; it
          // also carries a PendingIntent for the manager's load of the saved JSON. Two
          // RequestCodes.next values keep the PendingIntents apart, since equal request codes with
          // equal intents would share one.
          case 11: 
            if (currentPlaylist != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(itemId);
              if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
              {
                int requestCode = RequestCodes.next();
                Playlist playlist = currentPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199371_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                }
                Intent loadIntent = Audio199371_PlaylistManager.createLoadIntent(this, "Audio199371_playlist.json");
                playIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  // Without a bound cache service the same download goes out as a DOWNLOAD intent
                  // with autoplay set.
                  if (audioCacheService != null)
                  {
                    audioCacheService.startDownload(audioItem.uri, false, true, service);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                }
              }
            }
            break;
          // Download only, with autoplay off; non-cacheable items and live streams are skipped.
          case 12: 
            if (currentPlaylist != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(itemId);
              if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.uri);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          // Cancelling needs the bound cache service; there is no intent route here.
          case 13: 
            if (currentPlaylist != null && audioCacheService != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(itemId);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          // Both groups start the track through playTrack.
          case 14: 
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          case 15: 
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          // Pause and stop act only when the row is the service's current track in this same
          // playlist, so the action on any other row does nothing.
          case 16: 
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case 17: 
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          // Restart from zero: on the playing track the service seeks to 0 and the cache progress
          // is zeroed; on any other track only the cache progress is zeroed, and only with a bound
          // cache service. The rows are redrawn only when something was reset.
          case 18: 
            if (audioService != null && currentPlaylist != null)
            {
              if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                }
                reset = 1;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                reset = 1;
              }
              if (reset != 0)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          // Deletes the cached file through the bound service, or through a DELETE intent when
          // unbound.
          case 19: 
            if (currentPlaylist != null)
            {
              AudioItem audioItem = currentPlaylist.getItem(itemId);
              if (audioItem != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
                  Intent deleteIntent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default: 
            return super.onContextItemSelected(item);
          }
          break;
        }
      }
      else if (currentPlaylist != null)
      {
        // Group 6: remembering the item and showing dialog 3 makes onPrepareDialog start the
        // metadata fetch.
        AudioItem audioItem = currentPlaylist.getItem(itemId);
        if (audioItem != null)
        {
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Runs setAsSound once WRITE_EXTERNAL_STORAGE is granted. Already granted (0 is
   * PERMISSION_GRANTED): groups 1, 2, 3 map to sound types 1, 2, 4 and the pending pair is
   * cleared. Not granted: the request uses the group as its request code, so
   * onRequestPermissionsResult maps it back, with a rationale dialog first when the system asks
   * for one.
   */
  private void requestSaveFilePermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is BUTTON_POSITIVE and asks the system; -2 (BUTTON_NEGATIVE) or anything else
            // drops the pending pair. The pair is kept on OK because the permission result needs
            // the track index.
            switch (which)
            {
            case -2: 
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Audio199371.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default: 
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, 1);
      break;
    case 2: 
      setAsSound(trackIndex, 2);
      break;
    case 3: 
      setAsSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument; cancelling the
   * dialog goes to cancelListener.
   */
  private void showAlert(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * grantResults is empty when the request was interrupted, which counts as denied. The pending
   * pair is cleared for every request code, including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setAsSound(pendingRingtoneType, 1);
      }
      break;
    case 2: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setAsSound(pendingRingtoneType, 2);
      }
      break;
    case 3: 
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setAsSound(pendingRingtoneType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  /**
   * Stores the pending pair and offers to open the system write-settings screen for this package;
   * the pair must survive that round trip for onActivityResult to continue.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          return;
        case -1: 
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
          // result is handled in onActivityResult with request code 50
          startActivityForResult(intent, 50);
          return;
        }
        default: 
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  
  /**
   * Below API 23 WRITE_SETTINGS is granted at install, so no check is needed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Ends the fetch state at once, then posts the dialog switch to mainHandler so it runs on the
   * main thread whatever thread calls this. removeDialog(3) discards the progress dialog so the
   * next showDialog(3) builds and prepares a new one; the info fields are filled, scrolled to the
   * top, and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          applyStreamInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatus(item.uri);
        }
      });
    }
  }
  
  void clearTrackInfo()
  {
    trackInfoTask = null;
  }
  
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }
  
  void prepareTrackInfoDialog()
  {
    pendingTrackItem = null;
  }
  
  /**
   * A null uri counts as not new. Example: lastBadHtml "a" with uri "b" gives true; uri "a" gives
   * false.
   */
  private boolean isNewStatus(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }
  
  /**
   * Dialog 2 shows trackInfoView; both OK and cancel clear showingTrackInfo so a recreated
   * activity does not reopen it. Dialog 3 is an indeterminate progress dialog whose cancel stops
   * the fetch and removes the dialog, but only while a task is recorded.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    }
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  /**
   * Runs on every showDialog, after creation. For dialog 2 it copies the stored texts into the
   * views; for dialog 3 it starts the matching metadata fetch for pendingTrackItem, so each
   * showing of the progress dialog starts a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or null title shows track_has_no_title instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider and text together (0 is VISIBLE) or hides
        // all three (8 is GONE) when its text is null or empty; the same pattern repeats for
        // album, year, stream status and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            // The saved offset is applied in a posted runnable, after layout, because scrolling
            // before the text is measured would be clamped to the top.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams: a uri that differs from lastBadHtml gets a stream metadata fetch; a
        // matching one opens the info dialog at once with StreamInfo.empty(), which
        // applyStreamInfo treats as no stream data.
        if (item.type.isLiveStream())
        {
          if (isNewStatus(item.uri))
          {
            this.pendingTrackItem = item;
            MetadataFetchTask.DownloadCallback streamListener = new Audio199371PlaylistCallback(this, item);
            MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoListener metadataListener = new Audio199371TrackInfoCallback(this, item);
        // Assets are read through an AssetFileDescriptor, and a non-empty playlist folder prefixes
        // the uri. Example: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or
        // empty folder opens "bell.mp3".
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          trackInfoTask = assetTask;
          try
          {
            String url = item.uri;
            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared and the fallback runnable
            // is posted to the main thread.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Audio199371TrackInfoFallback(this, item));
            }
            return;
          }
        }
        // Any other track is handed to FileMetadataTask by its uri.
        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
        trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item an error toast is posted instead.
      if (mainHandler != null) {
        mainHandler.post(new Audio199371ErrorToast(this));
      }
    }
  }
  
  /**
   * Request code 50 is the return from the write-settings screen. The result code is not
   * consulted; canWriteSettings decides whether the stored group and track go on to the storage
   * permission step or are dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestSaveFilePermission(pendingRequestCode, pendingRingtoneType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * A missing TelephonyManager is treated as having a phone; 0 is PHONE_TYPE_NONE, reported by
   * devices without telephony.
   */
  private boolean hasPhoneHardware()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for type 1 (ringtone) phone hardware. Each failure shows a long toast; success hands the item,
   * the playlist folder and the type to SetRingtoneService.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (currentPlaylist != null)
      {
        AudioItem item;
        if (currentPlaylist.isValidIndex(trackIndex)) {
          item = currentPlaylist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1).show();
            return;
          }
          if (!hasPhoneHardware() && soundType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1).show();
  }
  
  /**
   * Maps sound types 1, 2 and 4 to display names; any other value throws. setAsSound receives only
   * these three from the permission code.
   */
  private String getSoundTypeName(int soundType)
  {
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1: 
        return getString(R.string.ringtone);
      case 2: 
        return getString(R.string.notification_sound);
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    return getString(R.string.alarm_sound);
  }
  
  /**
   * Environment.MEDIA_MOUNTED is "mounted"; read-only or absent storage fails this check.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, dropping the brackets
   * when none are. Example: title "Rain", no artist, album "Storm", year "1999" gives "Rain
   * (Storm, 1999)". Remote items get a space and their uri appended; an item without a title uses
   * its uri alone. The result is always wrapped in listening_to, even for a null item.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Play hands the playlist to the service and sends the play action for the current index (0
   * without a playlist). Previous and next go to the service only when it plays this playlist;
   * otherwise they move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (currentPlaylist != null)
          {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (currentPlaylist != null)
          {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
          {
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
          case OFF: 
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK: 
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS: 
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Expands the refresh item's action view; without a menu item yet, the request is remembered in
   * startProgressWhenActionReady for onCreateOptionsMenu.
   */
  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
      return;
    }
    startProgressWhenActionReady = true;
  }
  
  /**
   * Clears any remembered request too, so a later menu creation does not restart the spinner.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }
  
  /**
   * Looks the seek bar up afresh, then shows either the live state of the service's track, when it
   * plays this playlist, or the idle state.
   */
  private void updatePlayerControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when the view was just dropped or the current text is
          // missing or no_track, so text from NOW_PLAYING broadcasts survives a refresh.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // -1 from getPosition, like -1 from getDuration below, shows "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Restarts the once-a-second progressUpdater loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service still plays this playlist;
            // programmatic setProgress calls do not feed back into seekTo.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        setPlayPauseVisible(audioService.isPlaying());
        return;
      }
      // Idle state: everything resets to zero and no_track, the blink stops and the rows are
      // redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Asks the manager service to load Audio199371_playlist.json no older than maxAge milliseconds;
   * PlaylistManagerReceiver handles PLAYLIST_LOADED and answers PLAYLIST_NOT_LOADED by expanding
   * instead.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.action.LOAD", null, this, Audio199371_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199371_playlist.json");
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * The playlist travels through the manager's static setCurrentPlaylist, which is set before the
   * SAVE intent starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.action.SAVE", null, this, Audio199371_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199371_playlist.json");
    Audio199371_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }
  
  /**
   * When both buttons exist exactly one is visible: pause only while playing and the service holds
   * this playlist, play otherwise.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }
  
  /**
   * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other value restore
   * the shuffle icon with the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.PlayOrder playOrder)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (playOrder)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case SHUFFLE: 
        button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
   * primary for ALL_TRACKS and secondary for OFF. In the ALL_TRACKS case the second setColorFilter
   * replaces the first, so the primary tint is what shows.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        return;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Null or empty messages are ignored; 0 is LENGTH_SHORT.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Each setter finds its view once and caches it; onStop drops trackTitleView so it is found
   * again later.
   */
  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * statusText is updated even when the view is missing, so saved state and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Leaves the time VISIBLE, so stopping in the hidden phase of the blink does not leave it
   * invisible; nothing happens while currentTimeView has not been looked up.
   */
  private void stopTimeBlink()
  {
    if (blinkHandler != null && currentTimeView != null)
    {
      blinkHandler.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * False for a null or empty name or when the cache service isn't bound; otherwise checks that
   * the file at the service's path exists.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }
  
  /**
   * With real stream info, the title gets the current song after two line separators, and the
   * status block lists online or offline (status 0 is offline), current and unique listeners,
   * peak, maximum and bitrate, one per line. StreamInfo.empty() is matched by identity and gives
   * the plain title and no block. Artist, album and year are cleared either way; the description
   * comes from the item.
   */
  private void applyStreamInfo(AudioItem item, StreamInfo info)
  {
    if (info != null && info != StreamInfo.empty())
    {
      String property = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + property + property + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void startTimeBlink()
  {
    if (blinkHandler != null) {
      blinkHandler.start();
    }
  }
  
  /**
   * Carries the service's current track over to a newly loaded playlist before giving it to the
   * service. When the service's playlist no longer matches currentPlaylist but isSamePlaylist as
   * the new one, the index is found anew; a service playlist of a different list returns early and
   * leaves the service untouched.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareComparison();
        if (!servicePlaylist.matches((Object) currentPlaylist))
        {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // The service's index is kept if its item there is the service's current item; otherwise
          // the current item is searched by item, then by uri. Example: current item found only by
          // uri at 2 gives index 2; found nowhere gives -1, which is invalid and leaves the index
          // unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The new playlist also takes the service's playback state, so the rows show it.
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  private static boolean shouldRefreshControls()
  {
    return true;
  }
  
  private static boolean isDebugEnabled()
  {
    return false;
  }
  
  private static boolean shouldShowNowPlaying()
  {
    return true;
  }
  
  private static boolean isAutoPlayEnabled()
  {
    return false;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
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
   * Handles the manager's replies. LOADED and EXPANDED replace currentPlaylist with the manager's
   * playlist, keeping the stored shuffle and repeat modes, and sync it with the service;
   * NOT_LOADED starts an expansion; an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      // updateService is decided against the old currentPlaylist: it stays 1 when the service has
      // no playlist or holds this same list, and becomes 0 when there is no service or it plays
      // another list, which is then left alone.
      int updateService = 1;
      if (loaded)
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = 0;
        }
        // Modes are read before replacing the playlist, so the stored choices override whatever
        // the loaded file holds.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist playlist = Audio199371_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.playOrder = playOrder;
          syncServicePlaylist(currentPlaylist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();
          if (updateService != 0)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          shouldRefreshControls();
          updatePlayerControls();
          isDebugEnabled();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          isAutoPlayEnabled();
        }
        return;
      }
      if ("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // No save follows here, because expandPlaylist already asked the manager to save after
      // expanding.
      if ("com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          updateService = 0;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist playlist = Audio199371_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.playOrder = playOrder;
          syncServicePlaylist(currentPlaylist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService != 0)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          isAutoPlayEnabled();
        }
        stopRefreshSpinner();
        return;
      }
      // Only ERROR is examined further; valueOf throws for a STATUS name that is not a
      // PlaylistStatus. Saving and loading errors end quietly, and an expansion error stops the
      // spinner.
      if (!"com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING: 
            return;
          case ERROR_LOADING: 
            return;
          case ERROR_EXPANDING: 
            stopRefreshSpinner();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Any status change, download or deletion redraws every row.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
      // The rows show each track's cache state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Player broadcasts are ignored unless the service plays this screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
        intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
        // A missing STATE extra makes valueOf throw. Preparing shows pause and the new title with
        // the time reset; Stopped resets everything and blanks a real title; Playing refreshes all
        // controls; Paused shows play and blinks the time. The rows are redrawn for every state.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayPauseVisible(true);
          stopTimeBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetSeekBar();
          setPlayPauseVisible(false);
          stopTimeBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          shouldRefreshControls();
          updatePlayerControls();
          setPlayPauseVisible(true);
          stopTimeBlink();
          break;
        case Paused: 
          setPlayPauseVisible(false);
          startTimeBlink();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position extra defaults to 0 when missing.
          int position = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        isDebugEnabled();
        return;
      }
      if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        shouldShowNowPlaying();
        String nowPlaying = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. A real text arriving while the service is
        // stopped and a title is already shown blanks the title instead.
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED updates nothing here; ERROR shows its message in the title line when
      // present.
      if (!"com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Background pass that brings each tracked cache entry in line with the files on disk and with
   * the player, then asks the list to redraw if anything changed. It reads the owner's fields from
   * a worker thread.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    Audio199371 owner;
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
      // Redraws only after an uncancelled pass that changed something, and only while the list
      // exists.
      if (!isCancelled() && result && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final Boolean doInBackground(Object... params)
    {
      Playlist playlist = owner.currentPlaylist;
      boolean changed = false;
      if (playlist != null && owner.audioCacheService != null)
      {
        // Keeping a cached or downloaded entry requires both NetworkState.isAvailable() and the
        // file on disk; starting queued downloads requires isAutoDownloadEnabled().
        boolean cacheAvailable = NetworkState.isAvailable();
        boolean downloadQueueEnabled = NetworkState.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // isCurrentItem matters only together with isCurrentPlaylist, which both uses below
          // check.
          AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameTrack(currentItem);
              if (owner.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                // Cached entries lose protection when that condition fails; downloaded but
                // unprotected entries gain protection when it holds, or fall back to NONE when it
                // doesn't.
                if (cacheItem.cached)
                {
                  if (!(cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    owner.audioCacheService.setProtected(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setProtected(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    owner.audioCacheService.download(audioItem.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                {
                  // A PLAYING or STREAMING mark on a track the service is not playing becomes
                  // STOPPED.
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; any other player state leaves it untouched and skips the change
              // flag.
              if (isCurrentPlaylist && isCurrentItem)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player only the file checks run: cached entries whose file or network
          // check fails lose protection, and downloaded ones are protected or reset to NONE.
          // Entries already consistent skip the change flag.
          int size = playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (owner.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setProtected(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                    owner.audioCacheService.setProtected(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.currentPlaylist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
  }
}
