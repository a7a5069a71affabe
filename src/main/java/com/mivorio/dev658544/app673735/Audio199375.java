/*
 * Shows a list of audio tracks with a playback footer, driving a bound AudioService for playback
 * and a bound AudioCacheService for per-track cache state. onCreate either builds the playlist
 * from resource arrays or asks Audio199375_PlaylistManager to load or expand it, with that result
 * arriving later as a local broadcast. onStart binds both services and registers the receivers
 * that feed the UI, and onStop saves, unbinds and unregisters them. The playlist may arrive before
 * or after the service connects, so onServiceConnected and the manager receiver both reconcile the
 * two copies and consume any pending auto-play request.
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
 * Row taps, row context menus and footer button clicks all land here, because the activity is
 * passed to the adapter as its item and context-menu listener and is set as the click listener of
 * each footer button.
 */
public class Audio199375 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance is shared by every Audio199375 instance; it is
        // asked with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio199375_activity_title);
    }

    /**
     * Holds -1 until onCreate resolves it through AppConfig; the share actions pass it to
     * AppConfig.getAppName to build fallback text when no track text is available.
     */
    int appNameResId = -1;

    private static boolean enabledFlag = true;

    /**
     * Receiver fields are null while unregistered: onStart creates and registers each one only
     * when its field is null, and onStop unregisters and nulls it, so no receiver is registered
     * twice within one start/stop cycle.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Audio199375.AudioServiceReceiver audioServiceReceiver;
    private Audio199375.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio199375.SetRingtoneReceiver setRingtoneReceiver;
    private Audio199375.AudioCacheServiceReceiver audioCacheServiceReceiver;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the footer and list first, then restores saved fields, then picks where the
        // playlist comes from; the playlist branch reads showingTrackInfo and the restored pending
        // item, so the restore block has to run before it.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio199375_activity_title);

        // The footer is inflated from a stub; setInflatedId(View.NO_ID) lets the inflated root
        // keep the id declared in its own layout, and if inflation yields nothing the stub is
        // hidden instead.
        ViewStub footer = (ViewStub)this.findViewById(R.id.music_controls);
        if (footer != null) {
            footer.setLayoutResource(R.layout.music_controls);
            footer.setInflatedId(View.NO_ID);
            View footerView = footer.inflate();
            if (footerView == null) {
                footer.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily; the null check keeps a reference that is already set.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is cast and used with no null check, so audio_main must contain
        // R.id.recycler; refreshAdapter, playTrack and the receivers all reach the list through
        // this field.
        RecyclerView recyclerView =
                (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.recyclerView = recyclerView;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        this.layoutManager = layoutManager;

        if (this.appNameResId == -1) {
            this.appNameResId = AppConfig.getAppNameResId(this);
        }

        // Becomes true when a track-info fetch was running when state was saved; the playlist
        // branch below then asks for a load with a zero age limit instead of one day.
        boolean processingTrackInfo = false;
        // Keys here mirror the ones written in onSaveInstanceState; a key renamed on only one side
        // reads back as null, false or 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastErrorHtml =
                    savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (this.pendingItem != null) {
                processingTrackInfo = true;
            }

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Rewrites the title view from the saved text so the footer keeps its last text while
            // the service rebinds; setTrackTitle also stores the text back into statusText.
            this.statusText =
                    savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            // Restored because the branch below recomputes this flag only when the manager is idle
            // or on a fresh start.
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Extras are read only on a fresh start, so a recreated activity does not replay an
        // auto-play request; -1 means no track was requested.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every create; refreshAdapter and onServiceConnected
        // consume it together with autoPlayTrack.
        this.autoPlayPending = false;

        // Three cases: manager idle and playlist expandable sends a LOAD request, manager idle and
        // not expandable builds the playlist here from the resource arrays, and manager busy waits
        // for its broadcast. In the first case the age limit is 86,400,000 ms (24 × 60 × 60 ×
        // 1000, one day) on a plain start, and 0 when a track-info fetch or dialog is being
        // restored.
        if (!Audio199375_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio199375_track_types,
                    R.array.Audio199375_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = processingTrackInfo ? 0 : 86400000;
                if (this.showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander is filled from four parallel resource arrays; its id string and
                // settings match those used in expandPlaylist, and the play order and repeat mode
                // come from the stored preferences via getShuffleMode and getRepeatMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio199375/playlist_4";
                expander = expander.addTracks(this,
                        R.array.Audio199375_track_files, R.array.Audio199375_track_titles,
                        R.array.Audio199375_track_descriptions, R.array.Audio199375_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                Playlist playlist = expander.build();
                this.playlist = playlist;
                // refreshAdapter also runs the auto-play check, but audioService is still null
                // here because binding only starts in onStart, so a requested track waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still recomputes expandability so the
            // refresh menu item is kept; a restored start keeps the saved flags instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio199375_track_types,
                        R.array.Audio199375_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an in-progress expansion shows the refresh animation; a plain load does not.
            if (Audio199375_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm =
                (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColorTheme to take the primary color from the toolbar theme rather than
        // from an explicit color.
        final int defaultValue = -1;
        applyColorTheme(defaultValue);
    }

    /**
     * Tints used by applyColorTheme and by the shuffle and repeat indicators; these initial values
     * remain only if no toolbar theme attribute resolves.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Resolves the two footer tints and applies them. An argument of -1, which is also the int
     * value of opaque white, means use the toolbar theme's primary color; any other value is used
     * as is. secondaryColor starts equal to primary and is replaced by the theme's secondary color
     * derived from primary when a toolbar theme exists. Example: called with a swatch text color
     * c, primary becomes c and secondary becomes ThemeUtils.getSecondaryColor(themedContext, c).
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next and both time labels take the primary tint; shuffle and
        // repeat take the secondary tint, which is their off look, and updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when a mode is on.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time1 = (TextView)this.findViewById(R.id.time_current);
        if (time1 != null) {
            time1.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time2 = (TextView)this.findViewById(R.id.time_total);
        if (time2 != null) {
            time2.setTextColor(primaryColor);
        }
    }

    /**
     * Last footer background color from the toolbar swatch; written only when a swatch other than
     * -1 arrives.
     */
    private int swatchColor;
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout playBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playBar != null) {
                playBar.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorTheme(swatchTextColor);
    }

    /**
     * Yields "audio_event" for the click and menu handlers.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service with a START action only when no bind is active or pending, binds
     * the cache service, registers the receivers, and finally refreshes the footer from whatever
     * audioService reference is currently held.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev658544.app673735.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind is tried again on the
            // next onStart; onServiceConnected sets it true once the connection arrives.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the player; the three blocks below cover ringtone results, playlist
        // manager results and cache changes.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            this.audioServiceReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            this.setRingtoneReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            this.playlistManagerReceiver = receiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }

        // Called last so the footer reflects the current service and playlist pairing as soon as
        // the screen starts.
        this.refreshPlaybackUi();
    }

    /**
     * Runs only for expandable playlists, between onStop and onStart. The manager's stored status
     * decides the refresh: EXPANDED triggers a new expansion, SAVED reloads the saved file with a
     * one-day age limit, and any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                    Audio199375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Scroll position and playback state are saved on every pause, so they are written even
        // when the activity is only partly hidden.
        super.onPause();

        savePlaybackState();

        // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout =
                (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Tears down what onStart set up: saves the playlist if expandable and the manager is not
     * already saving or expanding, cancels the cache pass, unbinds both services, unregisters
     * every receiver, forgets cached footer views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                !Audio199375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass reads this activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still in progress is also undone, because bindService was already called and the
        // connection must be released either way.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropping these makes the next refreshPlaybackUi and setTrackTitle look the views up
        // again; a null trackTitleView also makes refreshPlaybackUi rewrite the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and service reference before the
     * base class tears down; the blink timer is stopped so it stops toggling the time view.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        this.blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig = false;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Everything onCreate restores is written here; the pending track-info item goes in only when
     * a fetch is running, and the scroll offset of the track-info dialog is captured only while
     * that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset replaces the stored one, so onPrepareDialog can scroll
                // back to it after recreation.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);

        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. An empty
     * expander with the same id and modes as onCreate's is placed in the manager's shared slot
     * first, then an EXPAND request carries the resource ids, the JSON file name and a flag to
     * save after expanding. PLAYLIST_EXPANDED stops the refresh animation started here, as does an
     * ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio199375_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio199375/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio199375_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio199375_track_files);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio199375_track_titles);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio199375_track_descriptions);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio199375_track_types);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199375_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The track whose info is being fetched: set before progress dialog 3 is shown, read in
     * onPrepareDialog to start the fetch, saved across recreation, and cleared when info is shown,
     * the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    private CacheRequest trackInfoLoader;
    MetadataTask metadataTask;
    /**
     * Compared against a track URI by isStatusChanged; a live-stream URI equal to this value shows
     * empty info instead of fetching.
     */
    volatile String lastErrorHtml;

    /**
     * One Toast is reused so a new message replaces the one on screen rather than queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Connects the cache service, selects the shared cache file, merges in this screen's own cache
     * file, and then starts a CacheSyncTask to reconcile each row's cache state. A new task is
     * started on every connection; onStop cancels the one held in cacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio199375_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio199375.this;
            cacheSyncTask.execute();
        }

        // Only the flag and the track-info loader are cleared; audioCacheService keeps its old
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Kept so savePlaybackState and restoreListPosition can read and set the list's scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Applies player broadcasts to the footer, but only while the service is playing this screen's
     * playlist; broadcasts about any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackOnPlaylist()) return;
            if ("com.mivorio.dev658544.app673735.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.STATE");
                intent.getIntExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // Stopped resets the footer to zero and blanks the title unless it already
                        // shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the playing controls early, with the service's now-playing
                    // text and a zeroed position, while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the whole footer from the service, which also schedules
                    // the progress updater when the service reports a track that is playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Paused shows the play button and starts the time label blinking; the
                    // Stopped, Preparing and Playing cases instead stop it through startTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when a seek bar has already been looked up;
                // the same value drives the bar and the formatted time label.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev658544.app673735.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev658544.app673735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev658544.app673735.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text is replaced by
                // "" when the service is stopped and the footer already shows a real title; for
                // example, with the player stopped and the footer showing "Song A", a new text
                // clears the title rather than showing it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev658544.app673735.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev658544.app673735.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player, in the background. host must be set before execute. doInBackground returns
     * whether any record was changed, and onPostExecute redraws the list only for a true result
     * from a pass that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio199375 host;
        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = this.host.playlist;
            boolean changed = false;
            // Nothing is checked unless both the playlist and the cache service are present; the
            // result is then false.
            if (playlist != null && this.host.audioCacheService != null) {
                // Both flags are read once per pass, so a change during the pass takes effect on
                // the next one.
                final boolean cacheAvailable = NetworkState.isAvailable();
                final boolean downloadQueueEnabled = NetworkState.isAutoDownloadEnabled();
                // With a player connected, the pass also starts queued downloads and writes
                // playing status; without one it only checks cached files.
                if (this.host.audioService != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    // When the player holds another playlist, currentItem is AudioItem.empty(), so
                    // no row of this list matches it as current.
                    AudioItem currentItem =
                    (playlistIsActive ? this.host.audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so the cancel from onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (this.host.audioCacheService.isTracked(fromUri)) {
                                CacheItem ci = this.host.audioCacheService.getCacheItem(fromUri);
                                // A record marked cached whose file is missing, or checked while
                                // the availability flag is false, loses its protection. A
                                // DOWNLOADED record not yet marked cached is protected when its
                                // file exists and reset to NONE otherwise. Example: state
                                // DOWNLOADED, file present and flag true gives setProtected(uri,
                                // true); file missing gives setStatus(uri, NONE); both count as a
                                // change.
                                if (ci.cached) {
                                    if (!(cacheAvailable && isCachedFile(this.host, ci.fileName))) {
                                        this.host.audioCacheService.setProtected(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFile(this.host, ci.fileName)) {
                                        this.host.audioCacheService.setProtected(fromUri, true);
                                    } else {
                                        this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // A queued record starts downloading only when auto-download is on
                                // and the item is cacheable and not a live stream. A record left
                                // in PLAYING or STREAMING for a row the player is not on is moved
                                // to STOPPED.
                                if (downloadQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            this.host.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsActive || !current) {
                                        this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING from the player, or PAUSED
                            // when paused; a stopped player leaves its status as it is. These
                            // writes count as a change even when the status was already the same.
                            if (playlistIsActive && current) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-file reconciliation runs, the same as in
                    // the branch above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.host.audioCacheService.isTracked(fromUri)) {
                                CacheItem ci = this.host.audioCacheService.getCacheItem(fromUri);
                                if (ci.cached) {
                                    if (!(cacheAvailable && isCachedFile(this.host, ci.fileName))) {
                                        this.host.audioCacheService.setProtected(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFile(this.host, ci.fileName)) {
                                        this.host.audioCacheService.setProtected(fromUri, true);
                                    } else {
                                        this.host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.host.playlist != null) {
                    AudioCacheService cacheService = this.host.audioCacheService;
                }
            }

            return Boolean.valueOf(changed);
        }
        @Override
        protected void onPostExecute(Object result) {
            // The result is cast back to Boolean; the list is redrawn only when something changed
            // and the host still has a list.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && this.host.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {}
    }
    /**
     * The pass that onStop cancels; reassigned each time the cache service connects.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Handles playlist manager results. A loaded or expanded playlist is taken from the manager's
     * shared slot, gets the stored repeat and shuffle modes, is attached to the player and shown;
     * a load that found nothing triggers an expansion; of the error statuses, only a failed
     * expansion has an effect, stopping the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player's playlist with
                // the old one: true when the player has no playlist or the old one, false without
                // a player.
                boolean playlistIsPlaying =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist sharedPlaylist =
                        Audio199375_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // attachPlaylistToService keeps the player on its current track; the
                    // playlistIsPlaying step below then hands the new playlist over again and
                    // resets its start position.
                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved right away so the stored file carries the modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A player paused on this playlist resumes the blinking time label, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackOnPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt by expansion; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist sharedPlaylist =
                        Audio199375_PlaylistManager.getSharedPlaylist();
                // Same steps as the loaded case minus the save; expandPlaylist already asked the
                // manager to save after expanding.
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
                // Loading and saving errors change nothing here; an expansion error stops the
                // refresh animation.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the audio service, keeping the track that is currently playing
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without both a player and a new playlist. If the player holds no
        // playlist, the new one is set directly. If its playlist matches after prepareComparison,
        // only the playback state is carried over; if it is a different playlist altogether, the
        // method returns and the player keeps what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                // The comparison is against the playlist field, which both callers set to
                // newPlaylist just before calling.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when its item is still the player's current
                    // item, and is then reused as a position in the new list. Otherwise the
                    // player's current item is looked up in the new list, first as an item and
                    // then by URI. Example: old index -1 and the item found at position 4 by URI
                    // gives setCurrentIndex(4); not found gives -1, which isValidIndex rejects, so
                    // the index is left as is.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // find current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the player's state, which savePlaybackState later writes
                // out.
                newPlaylist.playbackState = audioService.getState();
            }
            // startPosition is reset to 0 on every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev658544.app673735.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Track index from the AutoPlayTrack extra, -1 for none; consumed by whichever of
     * refreshAdapter or onServiceConnected first runs with both a playlist and a player.
     */
    private int autoPlayTrack = -1;
    /**
     * Set target (1 ringtone, 2 notification, 3 alarm) and track index held across the permission
     * dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Asks for the first track to play once a playlist and player are both present; reset to false
     * in onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Saved scroll offset of the track-info dialog's scroll view.
     */
    int trackInfoScrollY;

    private Playlist playlist;

    /**
     * Set when bindService is called and cleared in onStop.
     */
    private boolean bindingInProgress = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On connect: refreshes the footer, resumes blinking if paused on this playlist, reconciles
     * playlists, runs any pending auto-play and updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlaybackOnPlaylist()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // A player with no playlist or an empty one takes this screen's. A player already on
            // the same playlist keeps it, and this screen adopts the player's instance so both
            // share one current index, pointing the adapter at it too. A player on a different
            // playlist is left alone here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // playlist is new to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over the first-track request; playTrack hands this
                // screen's playlist to the player, replacing whatever it held.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still refers to the old service object.
            serviceBound = false;
        }
    };

    protected RecyclerView recyclerView;
    /**
     * Whether the track list is loaded or expanded by the playlist manager rather than built in
     * place; decided by Playlist.isExpandable over the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item, or null when the menu removed it or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;


    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With both a playlist and a player it also consumes a pending
     * auto-play: the track plays when the player is stopped, or paused on another playlist, since
     * && binds tighter than || and the test reads isStopped() || (isPaused() && !samePlaylist).
     * Example: the player is playing another playlist, so neither holds; nothing plays but
     * autoPlayTrack is still reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio199375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing to do, and
                // autoPlayPending keeps its value.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index to position and, when the adapter has an item there and a
     * player is connected, tells the player to play it. The index moves even when the item lookup
     * fails; with no player nothing else happens.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Change playlist, then start service and pass current index

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action and service class both come from the connected player; the index
            // travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", position);
            startService(intent);
            // Makes refreshPlaybackUi rewrite the title from the player.
            this.trackTitleView = null;
            // The started service is bound again when no binding is active; otherwise the footer
            // is refreshed right away.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences shared by every instance of this screen, holding the repeat and shuffle
     * modes; the list position uses getPreferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.mivorio.dev658544.app673735.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player and the playlist, updates the indicator, stores the mode name
     * with a synchronous commit, and shows message when non-empty. The menu passes null, so only
     * the footer button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the order on this screen's playlist and the player's playlist, reshuffling on SHUFFLE.
     * The player's copy is reshuffled only when there is no local playlist or hasSameOrder reports
     * a different order, so a player playlist already matching the local one is not shuffled
     * again. The mode name is stored and message shown as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode falls back to OFF when no mode is stored, so the chain below runs only when
     * it returns null, which happens only when settings is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode globalMode = loadRepeatMode();
        if (globalMode == null) {
            // no global repeat mode preference so do our best to guess
            if (this.playlist != null) {
                globalMode = this.playlist.repeatMode;
            } else {
                if (audioService != null) {
                    globalMode = audioService.getRepeatMode();
                } else {
                    globalMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return globalMode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder globalMode = loadShuffleMode();
        if (globalMode == null) {
            // no global shuffle mode preference so do our best to guess
            if (this.playlist != null) {
                globalMode = this.playlist.playOrder;
            } else {
                if (audioService != null) {
                    globalMode = audioService.getPlayOrder();
                } else {
                    globalMode = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return globalMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPrefs();
        Playlist.RepeatMode repeatMode =
                (settings != null) ?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                        null;
        return repeatMode;
    }

    /**
     * A stored name that is not a PlayOrder constant makes valueOf throw.
     */
    private Playlist.PlayOrder loadShuffleMode() {
        SharedPreferences settings = getAppPrefs();
        Playlist.PlayOrder shuffleMode =
                (settings != null) ?
                Playlist.PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) :
                        null;
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by savePlaybackState, or 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings =
                this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int scrollIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's playback state name and current index. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int scrollIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            SharedPreferences settings =
                this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share shows as an action when enabled and is removed otherwise; the refresh item is kept
     * only when needRefreshAction is set, and a refresh animation requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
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

        boolean processingMenu = this.needRefreshAction;
        if (processingMenu) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL checks shuffle off and
     * any other order checks shuffle on; ONE_TRACK checks single, ALL_TRACKS checks all, and
     * anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemShuffle =
                menu.findItem(R.id.shuffle_mode);
        if (menuItemShuffle != null) {
            SubMenu submenu = menuItemShuffle.getSubMenu();
            if (submenu != null) {
                Playlist.PlayOrder defaultTrackName =
                        getShuffleMode();
                MenuItem item1 = submenu.findItem((defaultTrackName == Playlist.PlayOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode =
                        this.getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item1 = submenu.findItem(selectedItemId);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean consumed = false;
        String message;
        Intent intent;
        switch (item.getItemId()) {
            // The scroll position is saved before the expansion, which replaces the adapter's
            // playlist when it finishes.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            // Share text prefers the player: its now-playing title formatted with listening_to
            // unless it is the no-track string, followed by the track URI when the item is remote.
            // Without a player track it uses the playlist's current item, and an empty message
            // falls back to the app name. Example: title T with a remote URI U gives
            // listening_to(T) + " " + U.
            case R.id.share: {
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        AppConfig.getAppName(this, this.appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            }
            // Repeat choices need a playlist; without one the item is passed on to the base class.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Stop is consumed even without a player.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            // Answers with a toast only; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a player is connected and holds the same playlist as this screen.
     */
    private boolean isPlaybackOnPlaylist() {
        return (audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Switches for the context menu and its handlers; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each entry's group id encodes the action and its item id the track index: 6 track info, 1
     * ringtone (only on devices with telephony), 2 notification sound, 3 alarm, 4 share. An
     * invalid index leaves the menu empty, and the info entry is added only when the item exists.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int selectedMenuItemIndex) {
        if (this.playlist == null ||
                !this.playlist.isValidIndex(selectedMenuItemIndex)) {
            return;
        }
        AudioItem item = this.playlist.getItem(selectedMenuItemIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, selectedMenuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, selectedMenuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, selectedMenuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, selectedMenuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, selectedMenuItemIndex, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Dispatches on the group id set in populateContextMenu, with the item id as the track index;
     * an id of -1 goes to the base class. Every handled group returns true, even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Sounds need two grants: on API 23 and up the system write-settings grant comes first
            // via requestWriteSettings, and requestPermissionThenSet then handles external
            // storage.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // The share text comes from buildNowPlayingText; the send intent is started only when
            // an item was found.
            case 4: {
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch from
            // pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live track and plays it when done. A PLAY intent for
            // AudioService carries the track index, playlist id, the manager's action prefix, the
            // title and a PendingIntent that reloads the saved playlist; it is wrapped in a
            // PendingIntent and given to the cache service, directly or through a DOWNLOAD intent
            // when the service is not connected. RequestCodes.next gives each PendingIntent its
            // own request code, so the two wrappers are not merged.
            case 11: {
                if (this.playlist != null) {
                    AudioItem file = this.playlist.getItem(index);
                    if (file != null && file.isCacheable() && !file.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = file.title;
                        Intent intentRelay = new Intent("com.mivorio.dev658544.app673735.audio.action.PLAY",
                                null, this, AudioService.class);
                        intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", index);
                        intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio199375_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio199375_PlaylistManager.createLoadIntent(this,
                                "Audio199375_playlist.json");
                        intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intentWrapped = PendingIntent.getService(this, requestCode,
                                intentRelay, 0);
                        if (intentWrapped != null) {
                            String fromUri = file.uri;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(fromUri, false, true, intentWrapped);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", fromUri);
                                intent2.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", intentWrapped);
                                startService(intent2);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, through the connected cache service or a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem file = this.playlist.getItem(index);
                    if (file != null && file.isCacheable() && !file.type.isLiveStream()) {
                        String fromUri = file.uri;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(fromUri);
                        } else {
                            Intent intentRelay = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", fromUri);
                            intentRelay.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
                            startService(intentRelay);
                        }
                    }
                }
                break;
            }
            // Cancel needs a connected cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both this group and the next play the chosen track.
            case 14: {
                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the player holds this playlist and the chosen row is
            // its current track.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restart: on the current track the player seeks to 0 and the saved progress is reset;
            // on any other track only the saved progress is reset, which needs the cache service.
            // The list is redrawn when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean stopped = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        stopped = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, through the connected service or a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev658544.app673735.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", item.uri);
                            startService(intent2);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Remembers the request, then makes sure external storage write access is granted. Missing
     * access shows a rationale dialog when the platform asks for one, or is requested directly;
     * the request code is setTarget, so onRequestPermissionsResult can tell ringtone, notification
     * and alarm apart. With access granted the sound is set at once and the pending values are
     * cleared.
     */
    private void requestPermissionThenSet(int setTarget, int selectedTrack) {
        this.pendingPermissionType = setTarget;
        this.pendingPermissionPosition = selectedTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions =
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The pending field is read at click time, when it still
                                        // holds setTarget unless something cleared it meanwhile.
                                        int requestCode = pendingPermissionType;
                                        ActivityCompat.requestPermissions(Audio199375.this,
                                                permissions, requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                String[] permissions =
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                int requestCode = setTarget;
                ActivityCompat.requestPermissions(this,
                        permissions, requestCode);
            }
        } else {
            switch (setTarget) {
                case 1: setAsRingtone(selectedTrack, TYPE_RINGTONE); break;
                case 2: setAsRingtone(selectedTrack, TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(selectedTrack, TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }
    /**
     * Both buttons share one listener, which switches on the button constant; back presses and
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog (String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Codes 1 to 3 come from requestPermissionThenSet and set the sound for the remembered track
     * when the first result is a grant; the length check covers an empty result array. The pending
     * values are cleared for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Remembers the request and asks to open the system write-settings screen for this app;
     * request code 50 is matched in onActivityResult, which resumes with requestPermissionThenSet.
     */
    private void requestWriteSettings(int setTarget, int selectedTrack) {
        this.pendingPermissionType = setTarget;
        this.pendingPermissionPosition = selectedTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev658544.app673735"));
                                int requestCode = 50;
                                startActivityForResult(intent, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 the grant is assumed, as Settings.System.canWrite exists only from 23 on.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Receives a fetch result and, on the handler's thread, closes the progress dialog, fills the
     * track-info fields and opens dialog 2. With stream info, the title gets the song title after
     * two line separators and a status block lists online state, listeners, peak, max and bitrate;
     * without, only the item title is used. Artist, album and year are cleared, and the scroll
     * offset starts at 0.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.metadataTask = null;

        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String title = item.title;
                        String newline = System.getProperty("line.separator");
                        // Example: item title "News" and song title "Song" give "News", two line
                        // separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            title += newline + newline + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        String shoutcast = "";
                        // Any non-zero status counts as online.
                        boolean condition = (info.status != 0) ?
                                true : false;
                        shoutcast += getString(condition ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio199375.this.isStatusChanged(item.uri);
                }
            });
        }
    }

    void clearTrackInfo() {
        this.metadataTask = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        this.pendingItem = null;
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; a null URI counts as unchanged.
     */
    private boolean isStatusChanged(String audioUri) {
        return (audioUri != null &&
                !audioUri.equals(this.lastErrorHtml));
    }

    /**
     * Track-info dialog state; saved in onSaveInstanceState and read by onPrepareDialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Managed dialogs: 2 is the track-info dialog, whose view is kept in trackInfoView, and 3 is
     * an indeterminate progress dialog. Closing dialog 2 by OK or cancel clears showingTrackInfo,
     * so onPrepareDialog stops filling it and the saved state no longer marks it shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                View dialogContent =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
                this.trackInfoView = dialogContent;
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(dialogContent);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog;
                // with no task running the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Called before each show of a managed dialog: for 2 it fills the views from the trackInfo
     * fields, for 3 it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        if (id == 2) {
            // Nothing is filled unless the info dialog is marked shown and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = this.trackInfoTitle;
                if (title != null && title.length() > 0) {
                    titleTextView.setText(title);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section (artist, album, year, status, description) shows its heading, divider
            // and text when its field is non-empty and hides all three otherwise.
            View artistHeadingTextView =
                    this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
                    this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            String artist = this.trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingTextView =
                    this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
                    this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.album_text);
            String album = this.trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(album);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingTextView =
                    this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView =
                    this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.year_text);
            String year = this.trackInfoYear;
            if (year != null && year.length() > 0) {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(year);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingTextView =
                    this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
                    this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = this.trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(shoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingTextView =
                    this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
                    this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView)this.trackInfoView.findViewById(R.id.description_text);
            String description = this.trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a post so it runs after the new description text
                    // has been laid out.
                    final ScrollView scroll =
                            (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the fetch for pendingItem, whose result reaches showTrackInfo through a
            // callback. Live streams fetch stream info only when isStatusChanged is true and
            // otherwise show empty info at once; assets are opened from the playlist folder; other
            // items are read by FileMetadataTask from their URI. With no pending item an error
            // toast is posted.
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                if (item.type.isLiveStream()) {
                    boolean changed = isStatusChanged(item.uri);
                    // Web streams use Shoutcast
                    if (changed) {
                        this.pendingItem = item;
                        MetadataFetchTask task =
                                new MetadataFetchTask(new Audio199375PlaylistCallback(this, item));
                        this.metadataTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener callback = new Audio199375TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(callback);
                        this.metadataTask = task;
                        try {
                            String assetUri = item.uri;
                            // A null or empty folder leaves the URI as the asset path; example:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            boolean hasFolder = (folder != null && !"".equals(folder));
                            if (hasFolder) {
                                assetUri = folder + "/" + assetUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio199375TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task =
                                new FileMetadataTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Audio199375ErrorToast(this));
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen: if the grant now exists and a request is
     * pending, the storage step runs next; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 &&
                        this.pendingPermissionPosition != -1) {
                    requestPermissionThenSet(this.pendingPermissionType,
                            this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Local aliases of RingtoneManager's type constants, also used as switch labels in
     * getTypeLabel.
     */
    private final static int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final static int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final static int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, item, live stream and telephony in that order, toasting the first
     * failure, then hands the item, the playlist folder and the sound type to SetRingtoneService;
     * its result comes back through SetRingtoneReceiver's broadcasts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isStorageMounted()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev658544.app673735.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    /**
     * Any type other than the three constants throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case TYPE_RINGTONE: typeLabel = getString(R.string.ringtone); break;
            case TYPE_NOTIFICATION: typeLabel = getString(R.string.notification_sound); break;
            case TYPE_ALARM: typeLabel = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeLabel;
    }
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to text for an item: its title followed by the non-empty artist, album
     * and year in parentheses, then the URI for remote items. With no title the URI is used; with
     * neither the format gets an empty string. Example: title "T", artist "A", no album, year "Y"
     * gives "T (A, Y)", and a remote item adds a space and its URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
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
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Footer buttons. Play hands this screen's playlist to the player and plays its current index,
     * or 0 without a playlist. Previous and next go through the player only while it holds this
     * playlist; otherwise they move the local index and redraw rows without playing. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // A playlist with no current index can pass -1 here.
                    int trackIndex = this.playlist != null ?
                            this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackOnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackOnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }
    /**
     * Also clears the deferred flag, so a start requested before the menu existed is dropped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. Without a player on this playlist the footer shows
     * an idle state with the no-track title. Otherwise the bar gets the track duration as its
     * maximum, the title is rewritten only when the title view was reset or no real title is
     * stored, a -1 position or duration shows "0:00", and a playing track schedules
     * progressUpdater one second out.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            // ignore
        } else if (audioService == null || !isPlaybackOnPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int currentMillisecs = audioService.getPosition();
                if (currentMillisecs != -1) {
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTime(TimeFormatter.format(currentMillisecs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int maxMillisecs = audioService.getDuration();
                if (maxMillisecs != -1) {
                    setTotalTime(TimeFormatter.format(maxMillisecs));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    final int progressInterval = 1000;
                    seekBar.postDelayed(progressUpdater, progressInterval);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener seeks only on user changes, signalled by the boolean, and only while
            // the player is on this playlist; the int argument previousProgress is the bar's
            // current progress and becomes the seek target.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int previousProgress, boolean progressChanged) {
                    if (progressChanged) {
                        if (audioService != null) {
                            if (isPlaybackOnPlaylist()) {
                                audioService.seekTo(previousProgress);
                            }
                            setCurrentTime(TimeFormatter.format(previousProgress));
                        }
                    }

                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent =
            new Intent("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.action.LOAD", null, this,
                Audio199375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199375_playlist.json");
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.action.SAVE", null, this,
                Audio199375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", "Audio199375_playlist.json");
        Audio199375_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * One of play and pause is visible at a time: pause only while playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying && isPlaybackOnPlaylist()) {
            show = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the icon and takes the primary tint; any other order resets the icon and
     * takes the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * One-track repeat uses the repeat-one icon; both active modes end with the primary tint and
     * OFF with the secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared with the no-track string when deciding whether to rewrite the title.
     */
    private String statusText;

    /**
     * The time views are looked up once and cached; unlike trackTitleView, onStop does not drop
     * them.
     */
    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString) {
        this.statusText = titleString;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    private boolean timeVisible = false;
    /**
     * Each tick flips the time label between visible and invisible; the flag changes only while
     * the label has been looked up.
     */
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Stops the blinking and leaves the label visible; does nothing until setCurrentTime has
     * looked the label up.
     */
    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            if (this.currentTimeView != null) {
                this.blinkHelper.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runs every 1000 ms while the player is playing and reschedules itself only in that case, so
     * a pause or stop ends the loop; a -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final int millis = 1000;
                        seekBar.postDelayed(this, millis);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * True only when a cache service is connected, the string is non-empty and the path
     * getFilePath returns for it exists. CacheSyncTask calls it with a record's fileName.
     */
    static boolean isCachedFile(Audio199375 activity, String fromUri) {
        boolean cacheable = (activity.audioCacheService != null &&
                fromUri != null && fromUri.length() > 0);
        if (cacheable) {
            String cacheFolder = activity.audioCacheService.getFilePath(fromUri);
            File testFile = new File(cacheFolder);
            if (!testFile.exists()) {
                cacheable = false;
            }
        }
        return cacheable;
    }

}
