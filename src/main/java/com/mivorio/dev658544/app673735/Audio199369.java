/*
 * Runs the screen for one playlist: it lists the tracks, drives playback and downloads, and offers
 * actions for each track. onCreate builds the list straight from the track arrays, or asks
 * Audio199369_PlaylistManager to load or expand it; PlaylistManagerReceiver then takes the result
 * into currentPlaylist and hands it to the player. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves the list and undoes all
 * of this. The player controls and the service broadcasts act only while the service plays the
 * list that currentPlaylist matches. A sound request goes through WRITE_SETTINGS and then a
 * storage permission, and track info goes from progress dialog 3 to info dialog 2.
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
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen with the track list and player controls of playlist 199369, on the model of Audio199371.
 * Playback goes through a bound AudioService and downloads through AudioCacheService; the playlist
 * is loaded, expanded or saved through Audio199369_PlaylistManager. The context menu sets tracks as
 * ringtone, notification or alarm sound, shares them and shows track info, which
 * Audio199369PlaylistCallback, TrackInfoCallback, TrackInfoFallback and ErrorToast fill in.
 */
public class Audio199369
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Prefix of the actions sent to the playlist manager and of the broadcasts it sends back.
   * expandPlaylist, loadPlaylist, savePlaylist, onStart and PlaylistManagerReceiver all build
   * their names from it, so changing it changes every name the screen uses with the manager.
   */
  private static final String MANAGER_PREFIX = "com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.";
  /**
   * Prefix of the extras on manager intents, such as FILENAME and MAX_AGE_MILLISECS, and of the
   * STATUS extra read from the manager's ERROR broadcast.
   */
  private static final String MANAGER_EXTRA = "com.mivorio.dev658544.app673735.PlaylistManager.extra.";
  /**
   * Prefix of the extras on AudioService intents and broadcasts: TRACK_INDEX, PLAYER_TYPE,
   * PLAYLIST_ID, STATE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE.
   */
  private static final String EXTRA = "com.mivorio.dev658544.app673735.extra.";
  /**
   * The file the manager loads the list from and saves it to. The load, expand and save intents,
   * and the load intent attached to a download, all name it, so they all work on the same saved
   * list.
   */
  private static final String PLAYLIST_FILE = "Audio199369_playlist.json";
  /**
   * Static, so every instance of this screen uses the same checker; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private AudioService audioService;
  private boolean serviceBound;
  /**
   * True from bindService until onServiceConnected. Together with serviceBound it keeps onStart
   * from binding twice, and it lets onStop unbind a connection that has not connected yet.
   */
  private boolean serviceBinding;
  private AudioCacheService audioCacheService;
  /**
   * Set from the return value of bindService in onStart, before the connection arrives, so onStop
   * unbinds whenever the bind was accepted and not only once it has connected.
   */
  private boolean cacheServiceBound;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * The list shown in the recycler view, and null until the arrays are built or the manager's
   * result arrives. After onServiceConnected adopts the service's list, or after setPlaylist, it
   * is the same instance that the service holds, so index and mode changes made here reach the
   * player.
   */
  private Playlist currentPlaylist;
  /**
   * True when Playlist.isExpandable says the track arrays need the manager. The list is then
   * loaded or expanded through the manager, saved on stop, and can be refreshed from the menu.
   * When false, the list is built straight from the arrays and none of these happen.
   */
  private boolean playlistExpandable;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner is asked for before onCreateOptionsMenu has found the refresh
   * item. It is also saved in the bundle, so a spinner that was showing comes back after
   * recreation.
   */
  private boolean startProgressWhenActionReady;
  private SeekBar seekBar;
  /**
   * Content view of info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is saved on recreation and applied after layout in
   * onPrepareDialog, and each new info resets it to 0 so the info opens at the top.
   */
  int trackInfoScrollY;
  /**
   * The texts of the info dialog. showTrackInfo or the callbacks fill them, and
   * onSaveInstanceState keeps them so that the dialog can be filled again after recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the info dialog is closed or cancelled. It tells onPrepareDialog
   * to fill the dialog, and it tells onCreate to accept a saved list of any age so the shown item
   * stays in the list.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info the progress dialog fetches. It is set before showDialog(3) and cleared
   * when the info is shown or the fetch is cancelled. It is restored from the bundle, so a fetch
   * can resume after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * The fetch that belongs to the progress dialog. The dialog's cancel and onDestroy cancel it; it
   * is null when no fetch runs.
   */
  MetadataTask trackInfoTask;
  /**
   * URL of a live stream known to fail. A later info request for the same URL skips the fetch and
   * shows the item without figures. It is saved across recreation under the key used below.
   */
  volatile String lastBadHtml;
  /**
   * Tint of an active mode indicator. This default stays when the toolbar theme attribute is
   * missing.
   */
  private int primaryColor = -536870913;
  /**
   * Tint of an inactive mode indicator, taken from the toolbar theme together with primaryColor.
   */
  private int secondaryColor = -536870913;
  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and the track position of a sound request
   * that waits for a permission; -1 when none waits.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1 when there is none. It is consumed once
   * both the playlist and the service are there.
   */
  private int pendingAutoPlayTrack = -1;
  /**
   * Created while the screen is constructed on the main thread, so the track info, error toast and
   * fallback runnables posted to it run on the main thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Connection to AudioService. When it connects, it takes the service from the binder and brings
   * the playlist on both sides into line before refreshing the controls.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // The bind is complete, so onStart will not bind again while serviceBound stays true.
      serviceBinding = false;
      // Without a list yet, nothing is synced here; handOverPlaylist does the syncing when
      // PlaylistManagerReceiver gets the list.
      if (currentPlaylist != null && audioService != null)
      {
        // A service playlist that is the same list as ours is adopted, so both sides share one
        // instance; an empty or missing one is given ours; another screen's list is left alone.
        Playlist playlist = audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0)
        {
          // An idle service gets this screen's list, starting from the beginning with auto resume
          // off.
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (currentPlaylist.isSamePlaylist(playlist))
        {
          currentPlaylist = playlist;
          ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Both the list and the service now exist, so a pending AutoPlayTrack can start.
        startPendingPlayback();
      }
      // Runs even without a list, so the controls and indicators show the service's state as soon
      // as it is bound.
      updatePlayerControls();
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // With serviceBound false, the next onStart binds again.
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. When it connects, it selects the cache file that the
   * download, progress and delete actions of the context menu then go through.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // With the flag cleared, the next onStart binds the cache service again.
      cacheServiceBound = false;
    }
  };

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio199369_activity_title);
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

  /**
   * The layout must hold the views that onCreate looks up: the music_controls stub, the seek bar
   * and the recycler view.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // The services and the manager talk to this screen over this local broadcast manager. onStart
    // registers the receivers on it and onStop unregisters them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio199369_activity_title);
    // The player controls come from a stub, which is inflated before any control is looked up by
    // id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    stub.setLayoutResource(R.layout.music_controls);
    stub.inflate();
    // Play, pause, previous, next and the two mode indicators all go to onClick, which tells them
    // apart by view id.
    for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
      findViewById(id).setOnClickListener(this);
    }
    // The seek bar's range is the track duration in the units AudioService reports, so a dragged
    // progress value goes straight to seekTo and to TimeFormatter.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        // Only user drags seek, and only while the service is on this playlist.
        if (fromUser && isPlayingCurrentPlaylist())
        {
          audioService.seekTo(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public final void onStopTrackingTouch(SeekBar bar) {}
    });
    // A vertical list. The same layout manager also serves scrollToPosition and
    // findFirstCompletelyVisibleItemPosition for the saved list position.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The primary color marks an active mode, the secondary color an inactive one.
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      // The colors are read through a context themed with the toolbar theme, so the indicators
      // match the toolbar.
      Context themed = ThemeUtils.getThemedContext(this, themeResId);
      primaryColor = ThemeUtils.getPrimaryColor(themed);
      secondaryColor = ThemeUtils.getSecondaryColor(themed, primaryColor);
    }
    // After recreation the track info state comes back, so a shown info dialog, or a fetch that
    // was running, can be redone with the same texts and item.
    if (bundle != null)
    {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
    }
    // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start the
    // track a second time.
    if (bundle == null) pendingAutoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio199369_track_types, R.array.Audio199369_track_files);
    // While the manager is already loading or expanding, its result arrives through
    // PlaylistManagerReceiver once onStart registers it.
    if (!Audio199369_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (playlistExpandable)
      {
        // A saved list younger than 24 hours is loaded; any age will do while track info is shown
        // or fetched, so that its item stays in the list.
        loadPlaylist(!showingTrackInfo && pendingTrackItem == null ? 86400000L : 0L);
      }
      else
      {
        // A list that needs no expanding is built at once from the four arrays, with the stored
        // modes set by newExpander, and shown straight away.
        currentPlaylist = newExpander().addTracks(this, R.array.Audio199369_track_files, R.array.Audio199369_track_titles, R.array.Audio199369_track_descriptions, R.array.Audio199369_track_types).build();
        refreshPlaylistView();
      }
    }
    else if (Audio199369_PlaylistManager.isExpanding(this))
    {
      // The manager is expanding, so the spinner shows until PLAYLIST_EXPANDED, or an ERROR
      // broadcast with ERROR_EXPANDING, arrives.
      startRefreshSpinner();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the
      // service if it is not running yet.
      Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
      intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // bindService returns false when the bind is refused, which leaves the flag false so that
    // onStop does not unbind.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while it is null, and onStop unregisters and nulls all
    // three, so every start registers them exactly once.
    if (audioServiceReceiver == null)
    {
      // Player broadcasts: state changes, now playing text, seek position and errors, all of which
      // AudioServiceReceiver handles.
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      // Manager broadcasts: list loaded, list not loaded, list expanded, and errors.
      IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
      filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    if (audioCacheServiceReceiver == null)
    {
      // Any of the three cache broadcasts makes the list redraw.
      IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Broadcasts sent while the receivers were unregistered never arrive, so the controls are
    // brought up to date here.
    updatePlayerControls();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The first fully visible row is stored on every pause, so refreshPlaylistView can scroll back
    // to it later.
    saveListPosition();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist, with its modes, is saved on stop unless a save is already running.
    if (playlistExpandable && currentPlaylist != null && !Audio199369_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // A bind that is still pending is unbound too, so no connection is left behind when the screen
    // stops.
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
    // The receivers go while the screen is hidden; onStart's updatePlayerControls catches up on
    // what they missed.
    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    audioServiceReceiver = null;
    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    playlistManagerReceiver = null;
    localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    audioCacheServiceReceiver = null;
    // This also clears startProgressWhenActionReady, so a spinner does not come back by itself on
    // the next menu creation.
    stopRefreshSpinner();
  }

  @Override
  public void onDestroy()
  {
    // A running fetch is cancelled and forgotten before the screen goes.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The track info state is saved so a recreated screen can show the same dialog; the scroll
    // offset is saved only while the info dialog is shown.
    bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      bundle.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
  }

  /** A new playlist with this screen's id and the stored modes, for the manager or the arrays to fill. */
  private Playlist.PlaylistExpander newExpander()
  {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // A fixed id and the owner class name mark the list as this screen's.
    expander.id = "Audio199369/playlist_2";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    // The modes come from the shared preferences, so a new list starts in the modes last chosen on
    // the player or in the menu.
    expander.playOrder = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    return expander;
  }

  private void expandPlaylist()
  {
    // The manager expands the arrays into the playlist it is handed and saves it after expanding.
    // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio199369_PlaylistManager.class);
    // The manager gets the empty list to fill through this static setter and not through the
    // intent, so the setter must run before startService.
    Audio199369_PlaylistManager.setCurrentPlaylist(newExpander().build());
    intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio199369_track_files);
    intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio199369_track_titles);
    intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio199369_track_descriptions);
    intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio199369_track_types);
    // The expanded list is saved to the file that loadPlaylist reads next time.
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Asks the manager for the saved list. The answer comes as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second one leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio199369_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio199369_PlaylistManager.class);
    intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    // The manager reads the list to save from this static, so it is set before the service starts.
    Audio199369_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * The adapter is created once, with this screen as its click and context menu listener; a later
   * list only replaces its data.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio199369));
    } else {
      ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
    }
    // Scrolls to the row that saveListPosition stored, or to row 0 the first time.
    layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
    // A list that arrives after the service has connected can start the pending AutoPlayTrack
    // here.
    startPendingPlayback();
  }

  /**
   * commit writes at once, so the position is stored even if the screen is killed soon after the
   * pause.
   */
  private void saveListPosition()
  {
    // -1 (no row fully visible, as with an empty list) is stored as 0.
    getPreferences(0).edit().putInt("listIndex", Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition())).commit();
  }

  private void startPendingPlayback()
  {
    // The launch extra's track plays when the service is stopped, or paused on another playlist, so
    // nothing that plays is interrupted. It is consumed either way.
    if (pendingAutoPlayTrack >= 0 && currentPlaylist != null && audioService != null)
    {
      // For example, with extra 3 and the service paused on another screen's list, track 3 of this
      // list plays. If the service is paused on this list, nothing plays and the extra is dropped.
      if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
        playTrack(pendingAutoPlayTrack);
      }
      pendingAutoPlayTrack = -1;
    }
  }

  /**
   * Hands a loaded or expanded playlist to the service when the service has none or is on the same
   * list. The service's current track is looked up in the new list, by item and then by URL, so
   * playback carries on there.
   */
  private void handOverPlaylist(Playlist playlist)
  {
    // Without a service there is nothing to hand over; onServiceConnected syncs the lists once the
    // service arrives.
    if (audioService == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null && servicePlaylist.size() != 0)
    {
      if (!servicePlaylist.isSamePlaylist(playlist)) {
        return;
      }
      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null)
      {
        // For example, if the service plays item X and X sits at index 6 of the new list, index 6
        // becomes current. If only X's URL matches, the index from indexOfUri is used instead.
        int index = playlist.indexOf(currentItem);
        playlist.setCurrentIndex(index != -1 ? index : playlist.indexOfUri(currentItem.uri));
      }
      // The new list takes over the service's playback state, so it reports the same state as the
      // list it replaces.
      playlist.playbackState = audioService.getState();
    }
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
  }

  @Override
  public final void onItemClicked(int position)
  {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * The list's cursor moves even without a service or with an invalid index. Playback starts only
   * for a valid index with a bound service.
   */
  private void playTrack(int index)
  {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    if (currentPlaylist != null && currentPlaylist.isValidIndex(index) && audioService != null)
    {
      // The service is given this list first, so the TRACK_INDEX of the play intent refers to it.
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
      intent.putExtra(EXTRA + "TRACK_INDEX", index);
      startService(intent);
      updatePlayerControls();
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // False when either the service or the list is missing.
    return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  private SharedPreferences getPrefs()
  {
    // A named preferences file, unlike getPreferences, which is kept per screen class, so any
    // screen that opens this name sees the same modes.
    return getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", 0);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // The mode is stored by enum name; without a stored value it is OFF.
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  private Playlist.PlayOrder getShuffleMode()
  {
    return Playlist.PlayOrder.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
  }

  /**
   * The repeat mode goes to the service, to this list and to the preferences, so every place that
   * reads it agrees. A message of 0 means no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, int message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
    updateModeIndicators();
    if (message != 0) {
      // 0 is Toast.LENGTH_SHORT.
      Toast.makeText(this, message, 0).show();
    }
  }

  /**
   * Switching to SHUFFLE calls shuffle on this list, while switching to SEQUENTIAL only sets
   * playOrder. The service's list gets the same order, and it is shuffled separately only when its
   * order differs from this list's.
   */
  private void setShuffleMode(Playlist.PlayOrder playOrder, int message)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.playOrder = playOrder;
      // A service list that is ours was shuffled above.
      if (playOrder == Playlist.PlayOrder.SHUFFLE && !servicePlaylist.hasSameOrder(currentPlaylist)) {
        servicePlaylist.shuffle();
      }
    }
    // The preferences are written last, so updateModeIndicators below reads the new mode.
    getPrefs().edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
    updateModeIndicators();
    if (message != 0) {
      Toast.makeText(this, message, 0).show();
    }
  }

  private void updateModeIndicators()
  {
    // The indicators are drawn from the stored modes, not from the lists, so they are right even
    // with no list or no service.
    boolean shuffle = getShuffleMode() == Playlist.PlayOrder.SHUFFLE;
    ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(shuffle ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    // ONE_TRACK has its own icon; ALL_TRACKS and OFF share one icon and differ only in tint.
    repeatView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
    repeatView.setColorFilter(repeatMode != Playlist.RepeatMode.OFF ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem = menu.findItem(R.id.share);
    // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
    shareItem.setShowAsAction(2);
    shareItem.setIcon(R.drawable.ic_share_black_24dp);
    // Only a playlist that the manager expands can be refreshed. A spinner requested before the
    // menu existed starts once the refresh item is there.
    if (playlistExpandable)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefreshSpinner();
      }
    }
    else
    {
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The check marks follow modes changed from the player buttons.
    SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
    shuffleMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
    int repeatId = R.id.repeat_mode_off;
    if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
      repeatId = R.id.repeat_mode_single;
    } else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
      repeatId = R.id.repeat_mode_all;
    }
    menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatId).setChecked(true);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // This screen has no jump to the current track, so the item only shows a long toast; 1 is
      // LENGTH_LONG.
      Toast.makeText(this, R.string.no_current_track, 1).show();
      return true;
    case R.id.refresh:
      // The row position is saved before expanding, so the rebuilt list scrolls back to the same
      // row.
      saveListPosition();
      expandPlaylist();
      return true;
    case R.id.repeat_mode_off:
      setRepeatMode(Playlist.RepeatMode.OFF, 0);
      return true;
    case R.id.repeat_mode_single:
      setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
      return true;
    case R.id.repeat_mode_all:
      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
      return true;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, 0);
      return true;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlayOrder.SHUFFLE, 0);
      return true;
    case R.id.share:
    {
      // What the service plays, with its URL when that may be shared; else the list's current
      // track.
      String text = "";
      if (audioService != null && audioService.hasTrack())
      {
        text = audioService.getNowPlayingText();
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem.isRemote()) {
          text = text + " " + currentItem.uri;
        }
      }
      else if (currentPlaylist != null)
      {
        // Without a track in the service, the list's current item is described by describeItem.
        text = describeItem(currentPlaylist.getCurrentItem());
      }
      share(text);
      return true;
    }
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
      }
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void share(String text)
  {
    // A plain text SEND intent. An empty text is replaced by the app name, so the shared line
    // still names something.
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, text.length() > 0 ? text : AppConfig.getAppName(this, AppConfig.getAppNameResId(this))));
    startActivity(intent);
  }

  /**
   * The title, its artist, album and year in brackets when there are any, and the URL when it may be
   * shared: "Song (A, B) http://…". Without a title, the URL alone.
   */
  private String describeItem(AudioItem item)
  {
    if (item == null) {
      return "";
    }
    if (item.title == null || item.title.length() == 0) {
      return item.uri != null ? item.uri : "";
    }
    // For example, title "Song", artist "A", an empty album and year "1999" on a local file give
    // "Song (A, 1999)".
    StringBuilder details = new StringBuilder();
    for (String detail : new String[] { item.artist, item.album, item.year }) {
      if (detail != null && detail.length() > 0) {
        details.append(details.length() > 0 ? ", " : "").append(detail);
      }
    }
    String text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    return item.isRemote() ? text + " " + item.uri : text;
  }

  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
    if (item == null) {
      return;
    }
    menu.setHeaderTitle(item.title);
    // Each item id is the position and each group id is the action, and onContextItemSelected
    // reads both back.
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    // The ringtone entry appears only with phone hardware; setAsSound checks this again when a
    // request is carried out.
    if (hasPhoneHardware()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the playlist position; groups 1-4 and 6 come from populateContextMenu, 11-19
    // from PlaylistAdapter.
    int position = menuItem.getItemId();
    // item is null for a position outside the list, and the cases that use it check for that.
    AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
    // True when the service plays this list and the position is its current track.
    boolean current = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position);
    switch (menuItem.getGroupId())
    {
    case 1:
    case 2:
    case 3:
      // Setting a system sound needs WRITE_SETTINGS, granted on a system settings screen, and then
      // WRITE_EXTERNAL_STORAGE.
      if (canWriteSettings()) {
        // With WRITE_SETTINGS granted, the storage step follows directly; the group id passes on
        // as the sound type.
        requestSaveFilePermission(menuItem.getGroupId(), position);
      } else {
        requestWriteSettingsPermission(menuItem.getGroupId(), position);
      }
      return true;
    case 4:
      if (item != null) {
        share(describeItem(item));
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      }
      return true;
    case 6:
      if (item != null)
      {
        // onPrepareDialog of progress dialog 3 fetches the info for this item.
        pendingTrackItem = item;
        showDialog(3);
      }
      return true;
    case 11:
      if (item != null && audioCacheService != null)
      {
        // The player plays the track once it is downloaded; its PLAY names this playlist, which it
        // loads first when it holds another one. Each PendingIntent has its own request code, so
        // none returns an earlier one's extras.
        Intent playIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", currentPlaylist.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio199369_PlaylistManager.getPrefix());
        playIntent.putExtra(EXTRA + "TITLE", item.title);
        Intent loadIntent = Audio199369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        audioCacheService.startDownload(item.uri, false, true, PendingIntent.getService(this, RequestCodes.next(), playIntent, 0));
      }
      return true;
    case 12:
      if (item != null && audioCacheService != null) {
        // Downloads the track without anything to play afterwards.
        audioCacheService.download(item.uri);
      }
      return true;
    case 13:
      if (item != null && audioCacheService != null) {
        audioCacheService.cancelDownload(item.uri);
      }
      return true;
    case 14:
    case 15:
      // Groups 14 and 15 both go through playTrack, which hands this list to the service.
      playTrack(position);
      return true;
    case 16:
      // Pause and stop act only on the service's current track of this playlist.
      if (current) {
        startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
      }
      return true;
    case 17:
      if (current) {
        startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
      }
      return true;
    case 18:
      // Back to the start: the player seeks when it is on the track, and the saved cache position
      // is reset.
      if (current) {
        audioService.seekTo(0);
      }
      if (item != null && audioCacheService != null) {
        audioCacheService.setProgress2(item.uri, 0);
      }
      // Redraws the list, so the row shows its reset position.
      recyclerView.getAdapter().notifyDataSetChanged();
      return true;
    case 19:
      if (item != null && audioCacheService != null) {
        audioCacheService.deleteCachedFile(item.uri);
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23, WRITE_SETTINGS is granted at install.
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * The request is stored first, because its answer comes later, through onActivityResult or the
   * dialog's buttons.
   */
  private void requestWriteSettingsPermission(int soundType, int trackIndex)
  {
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;
    showAlert(R.string.write_settings_permission_request, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // -1 is BUTTON_POSITIVE: the system's settings screen answers in onActivityResult (50).
        if (which == -1)
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the settings page for this app.
          intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
          startActivityForResult(intent, 50);
          return;
        }
        // Any button other than the positive one drops the request.
        clearPendingSound();
      }
    });
  }

  private void requestSaveFilePermission(int soundType, int trackIndex)
  {
    pendingSoundType = soundType;
    pendingTrackIndex = trackIndex;
    // 0 is PERMISSION_GRANTED, so the sound is set at once and the request ends.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
    {
      setAsSound(trackIndex, soundType);
      clearPendingSound();
      return;
    }
    // True after an earlier denial, so an explanation is shown before asking again.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
    {
      showAlert(R.string.file_save_permission_request, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          if (which == -1)
          {
            ActivityCompat.requestPermissions(Audio199369.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingSoundType);
            return;
          }
          clearPendingSound();
        }
      });
      return;
    }
    // No explanation is needed, so the system permission dialog is asked for directly.
    ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
  }

  private void showAlert(int message, final DialogInterface.OnClickListener listener)
  {
    // Both buttons share the listener, which tells them apart by which; back clears the request.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        clearPendingSound();
      }
    }).create().show();
  }

  private void clearPendingSound()
  {
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The settings screen's result code is not used; the grant is read again.
    if (requestCode == 50)
    {
      if (canWriteSettings() && pendingSoundType != -1) {
        requestSaveFilePermission(pendingSoundType, pendingTrackIndex);
      } else {
        clearPendingSound();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the sound type; 0 is PERMISSION_GRANTED.
    if (requestCode >= 1 && requestCode <= 3)
    {
      // An empty grantResults, as when the request is interrupted, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setAsSound(pendingTrackIndex, requestCode);
      }
      // The pending request ends whether or not the permission was granted.
      clearPendingSound();
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private boolean hasPhoneHardware()
  {
    // Only PHONE_TYPE_NONE (0), as on Wi-Fi-only tablets, rules out a ringtone.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing telephony service also counts as a phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /** Sound types 1, 2 and 3 of the menu are RingtoneManager's types 1, 2 and 4. */
  private void setAsSound(int trackIndex, int soundType)
  {
    int ringtoneType = soundType == 3 ? 4 : soundType;
    String typeName = getString(soundType == 1 ? R.string.ringtone : soundType == 2 ? R.string.notification_sound : R.string.alarm_sound);
    AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(trackIndex) : null;
    // The checks run in this order and the first one that fails shows its toast: storage, then
    // item, then live stream, then phone hardware.
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), 1).show();
    } else if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
    } else if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), 1).show();
    } else if (soundType == 1 && !hasPhoneHardware()) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
    } else {
      // SetRingtoneService gets the item, the playlist folder and RingtoneManager's type.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
      intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    }
  }

  /**
   * Shows a stream's track info: its title (with the song playing) and its server's figures, or
   * only title and description without figures. Posted, so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // The fetch is over, so the progress dialog's cancel finds no task and onDestroy has nothing
    // to cancel.
    trackInfoTask = null;
    pendingTrackItem = null;
    mainHandler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        // The progress dialog is removed, not only dismissed, so the next showDialog(3) builds a
        // new one.
        removeDialog(3);
        String lineBreak = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // StreamInfo.empty() means no figures, so, like null, it leaves the title alone and the
        // figures empty.
        if (info != null && info != StreamInfo.empty())
        {
          // For example, stream "Radio" playing song "Tune" gets the title "Radio", then a blank
          // line, then "Tune".
          if (info.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
          }
          trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
            + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Streams have no tags, so artist, album and year are blanked and their fields are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        // showDialog(2) calls onPrepareDialog, which copies these fields into the views.
        showDialog(2);
      }
    });
  }

  /**
   * Only forgets the fetch and leaves both dialogs as they are.
   */
  void clearTrackInfo()
  {
    trackInfoTask = null;
  }

  /**
   * Only resets the scroll offset used when the info dialog is next prepared.
   */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Only clears the item waiting for its info.
   */
  void prepareTrackInfoDialog()
  {
    pendingTrackItem = null;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2)
    {
      // Inflated each time the dialog is created; onPrepareDialog fills this view.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      };
      // Both OK and cancel clear showingTrackInfo, so a recreated screen no longer treats the info
      // as shown.
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    if (id == 3)
    {
      // Indeterminate, because the fetch reports no progress.
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // A cancelled fetch ends, and the next showDialog(3) starts a new one.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2 && showingTrackInfo)
    {
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      // Empty fields, such as the blanked tag fields of a stream, hide their heading and divider
      // too.
      showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
      showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
      showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
      showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
      showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      // Posted, so that the scroll lands once the dialog has laid out its content.
      final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
      // The scroll offset restored here is the one saved in the bundle, or 0 for a new info.
      scrollView.post(new Runnable()
      {
        @Override
        public final void run()
        {
          scrollView.scrollTo(0, trackInfoScrollY);
        }
      });
    }
    else if (id == 3)
    {
      // Preparing the progress dialog starts the fetch: a live stream's server figures (none for a
      // URL known to fail), an asset's or a file's tags. The helpers run after the show call.
      final AudioItem item = pendingTrackItem;
      // A progress dialog without an item ends in an error toast instead of a fetch.
      if (item == null)
      {
        mainHandler.post(new Audio199369ErrorToast(this));
        return;
      }
      if (item.type.isLiveStream())
      {
        if (item.uri != null && !item.uri.equals(lastBadHtml))
        {
          MetadataFetchTask streamTask = new MetadataFetchTask(new Audio199369PlaylistCallback(this, item));
          trackInfoTask = streamTask;
          streamTask.execute(new String[] { item.uri });
          return;
        }
        // No fetch runs: the item's title and description show without figures.
        showTrackInfo(item, StreamInfo.empty());
        return;
      }
      TrackInfoListener listener = new Audio199369TrackInfoCallback(this, item);
      if (item.isAsset())
      {
        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
        trackInfoTask = assetTask;
        try
        {
          // Asset paths are relative to the playlist folder when one is set.
          String folder = currentPlaylist != null ? currentPlaylist.folder : null;
          // For example, folder "music" and URI "a.mp3" open "music/a.mp3", and an empty folder
          // opens "a.mp3".
          assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
        }
        catch (IOException e)
        {
          // The asset did not open, so no fetch runs and the fallback is posted to the main
          // handler instead.
          trackInfoTask = null;
          mainHandler.post(new Audio199369TrackInfoFallback(this, item));
        }
        return;
      }
      FileMetadataTask fileTask = new FileMetadataTask(listener);
      trackInfoTask = fileTask;
      // Any other item is read as a file, by its URI.
      fileTask.execute(new String[] { item.uri });
    }
  }

  /** A field's heading, divider and text show together when it has text, and are gone without. */
  private void showTrackInfoField(int headingId, int lineId, int textId, String text)
  {
    // 0 is View.VISIBLE and 8 is View.GONE, so an empty field takes up no space.
    int visibility = text != null && text.length() > 0 ? 0 : 8;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.play)
    {
      // Plays the list's current track.
      if (audioService != null && currentPlaylist != null)
      {
        // Play hands this list to the service, even when the service is playing another list.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        // TRACK_INDEX is the list's cursor, which previous and next move while the service plays
        // another list.
        intent.putExtra(EXTRA + "TRACK_INDEX", currentPlaylist.getCurrentIndex());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        startService(intent);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
      }
    }
    else if (id == R.id.prev || id == R.id.next)
    {
      // The service skips when it plays this playlist; otherwise only the list's cursor moves.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, AudioService.class));
      }
      else if (currentPlaylist != null)
      {
        if (id == R.id.prev) {
          currentPlaylist.previous();
        } else {
          currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Redraws the list, so the new current row shows.
        recyclerView.getAdapter().notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlayOrder.SHUFFLE, R.string.audio_shuffle_is_on);
      } else {
        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, R.string.audio_shuffle_is_off);
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      if (repeatMode == Playlist.RepeatMode.OFF) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
      } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
      } else {
        setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
      }
    }
  }

  private void startRefreshSpinner()
  {
    // Without the refresh item yet, onCreateOptionsMenu starts it.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
      return;
    }
    startProgressWhenActionReady = true;
  }

  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /** The controls show the service's track while it plays this playlist, and are reset otherwise. */
  private void updatePlayerControls()
  {
    // The controls show the service's track only when the service plays this list and has a track.
    boolean current = isPlayingCurrentPlaylist() && audioService.hasTrack();
    seekBar.setEnabled(current);
    if (current)
    {
      setTrackTitle(audioService.getNowPlayingText());
      int duration = audioService.getDuration();
      int position = audioService.getPosition();
      // A negative duration or position is clamped to 0 for the seek bar and both time texts.
      seekBar.setMax(Math.max(0, duration));
      seekBar.setProgress(Math.max(0, position));
      setCurrentTime(TimeFormatter.format(Math.max(0, position)));
      setTotalTime(TimeFormatter.format(Math.max(0, duration)));
      // Pause shows while the service plays, and play shows otherwise.
      setPlayPauseVisible(audioService.isPlaying());
      return;
    }
    seekBar.setProgress(0);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    setPlayPauseVisible(false);
  }

  private void setPlayPauseVisible(boolean playing)
  {
    // Exactly one of play and pause shows.
    findViewById(R.id.play).setVisibility(playing ? 8 : 0);
    findViewById(R.id.pause).setVisibility(playing ? 0 : 8);
  }

  private void setTrackTitle(String text)
  {
    ((TextView) findViewById(R.id.track_title)).setText(text);
  }

  private void setCurrentTime(String text)
  {
    ((TextView) findViewById(R.id.time_current)).setText(text);
  }

  private void setTotalTime(String text)
  {
    ((TextView) findViewById(R.id.time_total)).setText(text);
  }

  /**
   * Takes the manager's results. It is registered only between onStart and onStop.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
      {
        // The new list takes the stored modes and goes to the service when that has none or is on
        // this list.
        Playlist playlist = Audio199369_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          playlist.repeatMode = getRepeatMode();
          playlist.playOrder = getShuffleMode();
          currentPlaylist = playlist;
          // The list goes to the service before the view is refreshed, so startPendingPlayback in
          // refreshPlaylistView sees a service that is already in line with it.
          handOverPlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          updatePlayerControls();
        }
        // The spinner stops even when the manager has no list to give.
        stopRefreshSpinner();
      }
      else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
      {
        // Without a saved playlist of the allowed age, the playlist is expanded instead.
        expandPlaylist();
      }
      else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action) && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS")))
      {
        stopRefreshSpinner();
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The rows show each track's cache state.
      if (recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts about another screen's playlist are not for these controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      String action = intent.getAction();
      if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action))
      {
        // The STATE extra is the name of a PlaybackState. Any state other than these four changes
        // only the rows.
        switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE")))
        {
        case Preparing:
          setTrackTitle(audioService.getNowPlayingText());
          // Pause already shows while preparing, because playback is on its way.
          setPlayPauseVisible(true);
          seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Playing:
          updatePlayerControls();
          break;
        case Paused:
          setPlayPauseVisible(false);
          break;
        case Stopped:
          seekBar.setProgress(0);
          setCurrentTime("0:00");
          setPlayPauseVisible(false);
          break;
        default:
          break;
        }
        // The rows redraw on every state change, so each one shows the new state.
        recyclerView.getAdapter().notifyDataSetChanged();
      }
      else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action))
      {
        int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track.
        setTrackTitle(nowPlaying != null && nowPlaying.length() > 0 ? nowPlaying : getString(R.string.no_track));
      }
      else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
        if (errorMessage != null) {
          // Without a message, the title stays as it is.
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
