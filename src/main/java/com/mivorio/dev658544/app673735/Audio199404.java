/*
 * Plays one fixed or expandable playlist shown in a RecyclerView. Playback runs in AudioService
 * and downloads in AudioCacheService, while Audio199404_PlaylistManager loads, expands and saves
 * the list. onStart binds both services and registers three local broadcast receivers; onStop
 * saves an expandable list, unbinds and unregisters, so connections and receivers live only
 * between those calls. Track info starts at dialog 3, whose preparation picks a metadata task for
 * pendingItem, and the task's callback fills the trackInfo fields and shows dialog 2. Repeat and
 * shuffle modes are kept in shared preferences.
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
 * The screen of playlist 199404, with the same jobs as Audio199401. Its track info comes through
 * Audio199404PlaylistCallback, TrackInfoCallback, TrackInfoFallback and ErrorToast, and its
 * playlist through Audio199404_PlaylistManager.
 */
public class Audio199404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preferences file for the repeat and shuffle modes only. The list scroll index goes into the
     * activity's own getPreferences file instead, so clearing one file leaves the other intact.
     */
    private static final String PREFS_NAME = "com.mivorio.dev658544.app673735.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * File name sent to the playlist manager for load, save and expand requests, and used to build
     * the reload intent of a download-and-play request.
     */
    private static final String PLAYLIST_FILE = "Audio199404_playlist.json";
    /**
     * Last text passed to setTrackTitle, kept across recreation under STATE_STATUS_TEXT. The
     * receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * A single checker is shared by all instances of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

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
        return getString(R.string.Audio199404_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set,
     * and only onDestroy clears it, so code reached before a bind completes must check it for
     * null.
     */
    private AudioService audioService;
    /**
     * Each connect refreshes the controls, restarts the blink timer for a paused playback of this
     * list, and reconciles playlists. A service holding the same playlist lends us its copy; a
     * service with none or an empty one receives ours; a service with a different non-empty list
     * keeps it until playTrack hands ours over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other IBinder throws ClassCastException
            // here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist checks below, so the seek bar, times and title show the new
            // service's state even when audioService turned out null.
            updateNowPlaying();
            if (audioService != null) {
                // Blinking is started only for a paused playback of this same playlist; playing or
                // stopped states leave the timer as it is.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service already holds this playlist, use the service's copy
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's object means later index changes on either side are
                    // seen by both. The adapter is repointed so the rows read from the same
                    // object.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Use this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack from the launch intent is cleared once used, so autoplay fires
                // only once. This also runs when the service held a different playlist, and
                // playTrack then hands ours over.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service's playlist,
            // on every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the old service, and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called and is cleared only in onStop. Together they stop onStart and
     * playTrack from binding twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until the cache connection arrives. The context menu actions for download and delete
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // selectCache is given the name audio_cache.dat first, and this screen's
            // Audio199404_cache.dat is passed to loadAndMerge second, on every connect.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio199404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference.
            cacheBound = false;
        }
    };
    /**
     * Holds the result of bindService from onStart, so a failed bind leaves it false and the next
     * onStart tries again; onStop and a disconnect reset it.
     */
    private boolean cacheBound;

    /**
     * Handles the four AudioService broadcasts registered in onStart. Each broadcast is dropped
     * unless the service's playlist is this screen's playlist, so another screen's playback never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return; // do nothing if we're not playing a play list

            // The state arrives as the enum constant's name and is turned back with valueOf. After
            // any state, the whole list is redrawn so each row can show the new playback state.
            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the bar and the time to zero, shows the play button and stops
                    // blinking. The title is blanked unless it is null or already shows no_track.
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before use.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking and rewinds the bar and time to zero before the track starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        startBlink();
                        break;

                    // Paused is the only state here that starts the blink timer; the others call
                    // startBlink, which stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for STATUS_CHANGE, DOWNLOADED and DELETED; all three are handled alike by
     * redrawing every row.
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
     * Receives the four results of Audio199404_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored repeat and shuffle modes and merge it with the
     * service. Only LOADED saves it back and refreshes the now-playing controls, and only EXPANDED
     * ends the refresh progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes are read from preferences and written onto the new playlist, so whatever
                // modes it came with are replaced by the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                // Playlist loaded by the playlist manager
                Playlist p = Audio199404_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Sync current track in playlist and audioService
                    mergeCachedPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist also makes this object the manager's current playlist before
                    // the SAVE request starts.
                    savePlaylist();

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls through to an expansion, which also shows the refresh
                // progress.
                expandPlaylist();

            } else if ("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                // Playlist expanded by the playlist manager
                Playlist p = Audio199404_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Sync current track in playlist and audioService
                    mergeCachedPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Runs even when the manager had no playlist, so the progress always stops on this
                // broadcast.
                hideRefresh();

            } else if ("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the refresh progress.
                if (errorStatus != null && PlaylistStatus.valueOf(errorStatus) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefresh();
                }
            }
        }

        /**
         * Brings p's current index and playback state in line with the audio service when the
         * service already plays the same playlist, then hands p to the service. A service that
         * plays another playlist keeps it.
         */
        private void mergeCachedPlaylist(Playlist p) {
            // Nothing happens without a service or a playlist. A null service playlist skips the
            // merge, and p is handed over straight away.
            if (audioService != null && p != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepareComparison();
                    // When the lists differ but are the same playlist, the current index is
                    // carried over to p. The service list's own index is kept if its item is the
                    // service's current item; otherwise p is searched for that item, first as an
                    // item and then by uri. For example, a service list at index -1 whose current
                    // item sits at 7 in p sets p to 7.
                    if (!serviceList.matches(p)) {
                        if (!serviceList.isSamePlaylist(p)) {
                            return;
                        }
                        int track = serviceList.getCurrentIndex();
                        if (track == -1 || !AudioItem.areSame(serviceList.getItem(track), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                track = p.indexOf(currentItem);
                                if (track == -1) {
                                    track = p.indexOfUri(currentItem.uri);
                                }
                            } else {
                                track = -1;
                            }
                        }
                        // An index that is not valid for p, -1 included, leaves p's current index
                        // unchanged.
                        if (p.isValidIndex(track)) {
                            p.setCurrentIndex(track);
                        }
                    }
                    // Get playback state from the service and apply it here
                    p.playbackState = audioService.getState();
                }

                // Use this playlist
                audioService.setPlaylist(p);
                audioService.startPosition = 0;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved track info and refresh state, and reads AutoPlayTrack
     * only on a fresh launch. It then obtains the playlist through the manager when expandable,
     * builds it from resources when fixed, or waits when the manager is still busy. Ads and theme
     * colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199404_activity_title);

        // Inflate & initialise control views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated control layout keep the id given in its
            // own layout file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View music = stub.inflate();
            if (music == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons need only this activity as their click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        appNameResId = AppConfig.getAppNameResId(this);

        // True when the saved state had the info dialog open or a fetch pending. In that case an
        // expandable playlist is loaded with max age 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            showingTrackInfo = trackInfoPending;
            // Restoring the last bad URL keeps isNewUrl skipping a failed live stream after
            // recreation.
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent i = getIntent();
        // After a restore, autoPlayTrack stays -1, so a rotation does not start the track a second
        // time.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }

        // Unless the manager is still busy for an earlier instance, an expandable playlist is
        // loaded through the manager service, and PLAYLIST_NOT_LOADED then starts an expansion. A
        // fixed playlist is built right here from the resource arrays.
        if (!Audio199404_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio199404_track_types, R.array.Audio199404_track_files);
            if (playlistExpandable) {
                // Expandable playlist
                needRefreshAction = true;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the manager's max
                    // age.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Use non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id, load mode and owner as expandPlaylist, but adds the tracks
                // straight from the four resource arrays. It then builds the list and shows it at
                // once with no manager round trip.
                expander.id = "Audio199404/playlist_8";

                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Audio199404_track_files, R.array.Audio199404_track_titles, R.array.Audio199404_track_descriptions, R.array.Audio199404_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // The manager is still loading or expanding for an earlier instance; its broadcast
            // will supply the playlist, so none is built here.
            if (savedInstanceState == null) {
                // Activity created from scratch: find out if we have an expandable playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio199404_track_types, R.array.Audio199404_track_files);
                // After a restore, needRefreshAction and playlistExpandable keep their saved
                // values.
                needRefreshAction = playlistExpandable;
            }

            if (Audio199404_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdHelper adds the banner of the highest-priority enabled banner helper that can show,
        // placed after the container's existing children; with no such helper, nothing is added.
        AdHelper.loadContentAd(this, adLayout);

        applyThemeColors();
    }

    /**
     * Colours the transport controls and labels from the toolbar theme. Without one, both colours
     * keep their start value 0xdfffffff. Shuffle and repeat use the accent colour; everything else
     * uses the primary colour.
     */
    private void applyThemeColors() {
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The START action and PLAYER_TYPE 0 ride on the bind intent, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's result is kept, so a bind that the system refuses leaves cacheBound
            // false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup receivers to handle broadcasts from AudioService, the playlist manager and the audio cache
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created only while null. onStop unregisters them and nulls them again,
            // so each start and stop pair registers each receiver exactly once.
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // On a restart audioService still holds the reference from before onStop, so the controls
        // can show that service's state before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists act here. AdHelper.reset drops any interstitial in progress,
        // then the manager's status picks the step: EXPANDED starts a fresh expansion, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio199404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen is paused.
        savePlayerState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager reports saving or expanding, so a running job is
        // not joined by a second request.
        if (playlistExpandable && !Audio199404_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A binding still pending is unbound too, and both flags are cleared, so the next onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceBinding is reset as well, so onStart binds again.
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after a restart. A null trackTitleView also lets
        // updateNowPlaying replace the title with the service's text.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later menu creation does not restart the
        // progress by itself.
        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled with interruption, and pendingItem is dropped, so
        // no callback finds a request for this screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        // Stops the blink runnable, which still holds currentTimeView, before the activity is torn
        // down.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing with its view.
        // Otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Changing one string makes the next
     * restore miss that value.
     */
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Hands the manager a playlist built from an expander with no tracks added, carrying the
     * screen's id, modes and owner. It then starts EXPAND with the four resource array ids and the
     * file name, asking for a save afterwards, and shows the refresh progress. PLAYLIST_EXPANDED,
     * or ERROR with status ERROR_EXPANDING, ends that progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio199404_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199404/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199404_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199404_track_files);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199404_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199404_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199404_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, then scrolls to
     * the saved index. A pending autoPlayTrack is played when the service is stopped, or paused on
     * another playlist. It is reset to -1 whenever playlist and service are both present, played
     * or not; for example, a service busy on another list clears it without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio199404));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            boolean songPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !songPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    /**
     * Sets the playlist's current index even without a service, so the row is marked. The service
     * is told only when the adapter has an item at that position and audioService exists. When
     * unbound, the same PLAY intent is also used to bind, with serviceBinding set.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The position is sent in TRACK_INDEX, while the startPosition field above is reset to 0.
            intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes updateNowPlaying, here or on the next connect, replace the
            // title with the new track's text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its name with a
     * synchronous commit. The menu passes null for no toast, and the repeat button passes the
     * message to show.
     */
    private void setRepeatMode(Playlist.RepeatMode button, String reports) {
        if (audioService != null) {
            audioService.setRepeatMode(button);
        }

        if (playlist != null) playlist.repeatMode = button;
        updateRepeatIndicator(button);

        // Save state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, button.name());
                editor.commit();
            }
        }

        if (reports != null && reports.length() > 0) showToast(reports);
    }

    /**
     * Turning shuffle on reshuffles the screen's playlist. The service's list gets the new order,
     * and it is reshuffled only when ours is null or hasSameOrder reports a difference. The mode
     * is then stored and toasted like setRepeatMode.
     */
    private void setShuffleMode(Playlist.PlayOrder button, String reports) {
        if (playlist != null) {
            playlist.playOrder = button;
            if (button == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playOrder = button;
            if (button == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(button);

        // Save state in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, button.name());
                editor.commit();
            }
        }

        if (reports != null && reports.length() > 0) showToast(reports);
    }

    /**
     * The stored mode, OFF when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The stored order, SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlayOrder getShuffleMode() {
        return Playlist.PlayOrder.valueOf(getPrefs().getString(PREF_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * A missing index gives 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, and is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is always shown as an action. The refresh item stays only when needRefreshAction is
     * set, and a showRefresh that arrived before the menu existed, recorded in
     * startProgressWhenReady, is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared, so
     * they follow button taps too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);
        if (shuffleModes != null) {
            SubMenu menu2 = shuffleModes.getSubMenu();
            if (menu2 != null) {
                MenuItem actualMode = null;
                Playlist.PlayOrder order = getShuffleMode();
                switch (order) {
                    case SEQUENTIAL:
                        actualMode = menu2.findItem(R.id.shuffle_mode_off);
                        break;

                    // Any order other than SEQUENTIAL marks shuffle as on.
                    default:
                        actualMode = menu2.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (actualMode != null) {
                    actualMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu menu2 = repeatModes.getSubMenu();
            if (menu2 != null) {
                MenuItem actualMode = null;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        actualMode = menu2.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        actualMode = menu2.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        actualMode = menu2.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (actualMode != null) {
                    actualMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll index is saved before the expansion replaces the list, so refreshAdapter
            // can scroll back to it.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = true;
                break;

            // The text comes from the service's now-playing text and remote uri when it has a
            // track, else from the playlist's current item, else from the app name. For example,
            // text T and a remote item with uri U give listening_to(T) + " " + U; no_track text
            // and a local item fall back to the app name.
            case R.id.share:
                {
                    String title = "";
                    if (audioService != null && audioService.hasTrack()) {
                        // Share what the service is playing
                        String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, track);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += current.uri;
                        }
                    } else {
                        // Share the current track of the playlist
                        if (playlist != null) {
                            int index = playlist.getCurrentIndex();
                            if (index != -1) {
                                title = describeItem(playlist.getCurrentItem());
                            }
                        }
                    }

                    if (title.length() == 0) {
                        String appName = AppConfig.getAppName(this, appNameResId);
                        title = getString(R.string.listening_to, appName);
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(i);
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds this same playlist; it does not check whether anything is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. A row without an item gets a generic header and no track
     * info entry, and the ringtone entry appears only with telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; items without one fall through to super.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 1: // Ringtone
            case 2: // Notification sound
            case 3: // Alarm sound
                // On API 23 and above, WRITE_SETTINGS is needed before the storage check. Both
                // paths store the group id as the request code and the position for the answer to
                // use.
                if (canWriteSettings()) {
                    checkStoragePermission(item.getGroupId(), position);
                } else {
                    requestWriteSettings(item.getGroupId(), position);
                }
                break;

            case 4: // Share
                if (playlist != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, describeItem(data));
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to choose and start the fetch.
                        pendingItem = data;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PLAY intent for this row with the playlist id, the manager prefix, the
            // title and a PendingIntent that reloads the playlist file. That intent, wrapped as a
            // PendingIntent, goes with the download request to the cache service, or to an intent
            // started on it when unbound. Live streams and items that are not cacheable are
            // skipped.
            case 11: // Download track, then play it
                if (playlist != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null && data.isCacheable() && !data.type.isLiveStream()) {
                        String title = data.title;

                        Intent autoplayIntent = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", playlist.id);
                        autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX", Audio199404_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio199404_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        autoplayIntent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(), autoplayIntent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(data.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", data.uri);
                                intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", pending);

                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download without the autoplay intent.
            case 12: // Get track in background
                if (playlist != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null && data.isCacheable() && !data.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(data.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", data.uri);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null) {
                        cacheService.cancelDownload(data.uri);
                    }
                }
                break;

            case 14: // Play item at this list index
            case 15: // Play its download
                playTrack(position);
                break;

            // Pause and stop act only when this row is the service's current track of this same
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the row now playing, playback seeks to 0 and the saved progress is reset. For
            // any other row, only the cache service's saved progress is reset. The list is redrawn
            // only when something changed.
            case 18: // Restart track from the beginning
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete cached track
                if (playlist != null) {
                    AudioItem data = playlist.getItem(position);
                    if (data != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(data.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", data.uri);
                            startService(intent);
                        }
                    }
                }
                break;
        }
        // Every group handled here consumes the event, including ones whose checks failed.
        return true;
    }

    /**
     * Type codes handed to setSoundAs, getTypeName and SetRingtoneService. Alarm is 4 while its
     * request code is 3.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * The sound type of a request code: 1 ringtone, 2 notification, 3 alarm.
     */
    private static int soundType(int requestCode) {
        // Any code other than 1 or 2 gives ALARM_TYPE, so request code 3 becomes 4.
        return requestCode == 1 ? RINGTONE_TYPE : requestCode == 2 ? NOTIFICATION_TYPE : ALARM_TYPE;
    }

    /**
     * -1 means no request is pending. pendingPosition is the playlist position of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Both values are stored before any prompt, because the answer arrives later in
     * onRequestPermissionsResult, onActivityResult or a dialog callback, and those read them back.
     * The request code is 1, 2 or 3 (ringtone, notification, alarm).
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking for it
                String message = getString(R.string.file_save_permission_request);
                // The positive button requests the permission with the stored request code; the
                // negative button, any other button or a cancel clears the pending pair.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio199404.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with this same code, 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // The permission is already held, so the sound is set now and the pending pair is
            // cleared.
            setSoundAs(pendingPosition, soundType(requestCode));
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 belong to the sound flow and others go to super. The pending pair is
        // cleared after any result. For example, code 2 granted sets the stored position as a
        // notification sound with type 2.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundAs(pendingPosition, soundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                Intent i;
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The literal must equal the app's package name for the settings screen to
                        // open on this app.
                        i.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                        startActivityForResult(i, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Below API 23 no grant is needed, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * The row whose info is being fetched; set by the context menu, read by onPrepareDialog(3),
     * and cleared once a result or fallback arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so dialog 3's cancel and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Read by isNewUrl: a live stream whose uri equals it is shown with empty info and no new
     * fetch. It is saved and restored across recreation.
     */
    volatile String lastBadUrl;

    /**
     * Clears the task and pending item at once, then, on the main thread through handler, builds
     * the title and Shoutcast text and shows dialog 2. Artist, album and year are always blank
     * here. For example, a song title S gives item.title, two line separators, then S.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(3); // Remove "Getting track info" dialog
                // StreamInfo.empty() is compared with !=, that is by reference.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A status other than 0 reads as online; 0 reads as offline.
                    String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentClause = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                    String peakClause = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    String maxClause = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    String bitRate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    String shoutcastText = status + newline + currentClause + newline + peakClause + newline + maxClause + newline + bitRate;
                    trackInfoShoutcast = shoutcastText;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // A new info opens at the top, whatever the previous offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Called by the track info callbacks to drop the task reference once its result is in.
     */
    void clearTrackInfo() {
        infoTask = null;
    }

    /**
     * Only resets the saved scroll offset; the views are filled in onPrepareDialog when dialog 2
     * is shown.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears pendingItem, so a later onPrepareDialog(3) without a new selection finds null and
     * posts the error toast.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * A null uri counts as not new, so such a stream shows empty info without a fetch.
     */
    private boolean isNewUrl(String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadUrl);
    }
    /**
     * Track info dialog state: the callbacks write these fields, onPrepareDialog(2) reads them,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog(2) runs; it is null until then.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Only ids 2 and 3 are built here, and other ids go to super. OK or cancel on dialog 2 clears
     * showingTrackInfo; cancelling dialog 3 stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            case 3: // Metadata fetch underway
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, pendingItem is left set.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Managed dialogs are prepared on every showDialog, so each showDialog(3) starts a new fetch
     * and each showDialog(2) refills the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // With showingTrackInfo false or no view, the dialog keeps whatever it showed
                // before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
                    showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
                    showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
                    showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
                    // The scroll offset is restored only when the description section shows, and
                    // it is posted so it runs after layout.
                    if (showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text)) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case 3:
                {
                    // pendingItem is the row chosen for track info. When it is null, the progress
                    // dialog is removed and a toast says the info could not be had.
                    final AudioItem getting = pendingItem;
                    if (getting != null) {
                        // A live stream is fetched only when its uri differs from lastBadUrl.
                        // Other tracks read their tags through AssetMetadataTask for assets or
                        // FileMetadataTask for anything else.
                        if (getting.type.isLiveStream()) {
                            if (isNewUrl(getting.uri)) {
                                MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio199404PlaylistCallback(this, getting));
                                infoTask = fetchTask;
                                fetchTask.execute(getting.uri);
                            } else {
                                showTrackInfo(getting, StreamInfo.empty());
                            }
                        } else {
                            TrackInfoListener callback = new Audio199404TrackInfoCallback(this, getting);
                            if (getting.isAsset()) {
                                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                                infoTask = assetTask;
                                try {
                                    String uri = getting.uri;
                                    // A non-empty playlist folder is prefixed; for example, folder
                                    // "music" and uri "a.mp3" open "music/a.mp3".
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                        uri = folder + "/" + uri;
                                    }
                                    // AssetMetadataTask closes the descriptor after reading, so it
                                    // is not closed here.
                                    AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                    assetTask.execute(descriptor);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingItem = null;
                                    // When the asset cannot be opened, the dialog shows only the
                                    // title and description.
                                    handler.post(new Audio199404TrackInfoFallback(this, getting));
                                }
                            } else {
                                FileMetadataTask fileTask = new FileMetadataTask(callback);
                                infoTask = fileTask;
                                fileTask.execute(getting.uri);
                            }
                        }
                    } else {
                        // Posted rather than run inline, so it runs after dialog 3 has been shown
                        // and can remove it.
                        handler.post(new Audio199404ErrorToast(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows a section of the track info dialog (heading, divider line and text) with its value,
     * or hides it when the value is null or empty. Returns whether it shows.
     */
    private boolean showSection(String value, int headingId, int lineId, int textId) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null) line.setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            if (shown) text.setText(value);
            text.setVisibility(visibility);
        }
        // False also when the text view is missing, even for a non-empty value.
        return shown && text != null;
    }

    /**
     * Request 50 comes from requestWriteSettings. With the grant, the stored pair continues into
     * the storage check; without it, the pair is cleared. For example, pair (1, 4) becomes
     * checkStoragePermission(1, 4).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Write settings
            if (canWriteSettings()) {
                // Call pending permission check
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, no live stream,
     * and telephony when a ringtone is asked for. SetRingtoneService then gets the item, the
     * folder and the type. Each failed check shows its own toast, so index -1 gives
     * error_could_not_get_selected_item.
     */
    private void setSoundAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Exclude live streams
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(Audio199404.this, format, Toast.LENGTH_LONG).show();
                    } else {

                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE) {
                            Toast.makeText(Audio199404.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Let the ringtone service write the file and update the system setting
                            Intent intent = new Intent(Audio199404.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // System error
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio199404.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                // System error
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(Audio199404.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(Audio199404.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 arrive through soundType; any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        String message;
        switch (ringtoneType) {
            case RINGTONE_TYPE:
                message = getString(R.string.ringtone);
                break;
            case NOTIFICATION_TYPE:
                message = getString(R.string.notification_sound);
                break;
            case ALARM_TYPE:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return message;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, plus " uri" for
     * remote items. An untitled item uses its uri alone. For example, title T, album A, year Y and
     * no artist give "T (A, Y)". The result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String metadata = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    metadata = item.uri;
                }
            } else {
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

                metadata = title;

                if (item.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, metadata);
        return message;
    }

    /**
     * Prev and next drive the service only while it holds this playlist; otherwise they just move
     * the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // TRACK_INDEX is the playlist's current index, or 0 with no playlist.
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
                case R.id.indicator_shuffle:
                    Playlist.PlayOrder shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
    }

    // Shows the refresh progress on the refresh action, or defers it until the menu exists
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so onCreateOptionsMenu will not start the progress.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until built in onCreate, delivered by the manager, or replaced by the service's copy on
     * connect.
     */
    private Playlist playlist;

    private boolean blinkVisible = false;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * One Toast is reused, so a new message replaces the text instead of queueing another toast.
     */
    private void showToast(String reports) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(reports);
        toast.show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Records statusText even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reschedules itself every 1000 ms on the seek bar while the service reports playing, and
     * stops once playback stops or seekBar is null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With the service holding this playlist, it enables the bar, sets max, position and times,
     * starts progressUpdater and installs the seek listener. Otherwise it disables everything,
     * shows 0:00 and no_track, stops blinking and redraws the list. A duration of -1 shows a total
     * of 0:00.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when its view was just nulled, as after playTrack or
                    // onStop, when nothing is recorded, or when it shows no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags act. The service seeks only while it holds this playlist,
                    // but the time label follows the drag either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds; 0 and one day are used. The manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.action.LOAD", null, this, Audio199404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's current playlist is set to ours before SAVE starts, so the request saves this
     * object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.action.SAVE", null, this, Audio199404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio199404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; play shows otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shuffle on takes the primary colour, and any other order resets the icon and takes the
     * accent colour.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (order) {
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; both repeat modes take the primary colour, and OFF or an
     * unknown mode takes the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so posts from showTrackInfo and
     * onPrepareDialog run on the main thread.
     */
    private final Handler handler = new Handler();

    // Stops the blinking and leaves the current time visible
    private void startBlink() {
        // Does nothing until setCurrentTime has looked up currentTimeView.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no track to start automatically.
     */
    private int autoPlayTrack = -1;
    private int appNameResId;

    private boolean playlistExpandable;
    /**
     * Each tick flips the current time between visible and invisible; Paused starts it and
     * startBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Replaced by theme colours in applyThemeColors when a toolbar theme is set.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Null before the menu is built or when the refresh item was removed; showRefresh then only
     * sets startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Toast toast = null;
}
