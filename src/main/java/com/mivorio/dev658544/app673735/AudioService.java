package com.mivorio.dev658544.app673735;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player the screens bind (action START) and send their commands to (PLAY with TRACK_INDEX,
 * PAUSE, STOP, PREVIOUS, NEXT). It plays the tracks of the playlist a screen hands it, one
 * MediaPlayer a track: an asset, a remote file or stream by its URL, or a downloaded file from the
 * shared audio cache. It tells the screens what happens through local broadcasts and shows a
 * notification while it plays. A PLAY that the audio cache sends after a download names its
 * playlist; when that is not the list held here, the list is loaded through its playlist manager
 * first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev658544.app673735.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The list a manager loaded last, or null. */
    static volatile Playlist loadedPlaylist;

    /** Where the next track starts, in ms; the screens set it to 0 before each command. */
    public int startPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            sendPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };
    /** A PLAY waiting for its playlist to be loaded: the list's id and the track's index. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private BroadcastReceiver playlistLoadedReceiver;

    /** A manager loaded a saved list (on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A manager expanded the list with this id anew, so a loaded copy of it is out of date. The
     * managers pass the unexpanded source list: only its id counts, its empty track list is not
     * taken.
     */
    public static void onPlaylistExpanded(Playlist source) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(source)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && managerPrefix != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, managerPrefix, loadIntent, index);
            } else {
                awaitedPlaylistId = null;
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        handler.removeCallbacks(positionUpdate);
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = p;
    }

    /**
     * Whether a track resumes at a position saved for it. The service saves none, so every new
     * track starts at startPosition; the screens always turn it off.
     */
    public void setAutoResume(boolean b) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URL when it has none), or the no-track text when idle. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The position in the current track in ms, -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms, -1 when unknown (a live stream). */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Sends the playlist manager's LOAD and plays the track once the manager reports the list
     * with that id loaded (onPlaylistLoaded, then the manager's PLAYLIST_LOADED broadcast).
     */
    private void loadAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, int index) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                if (awaitedPlaylistId != null && loaded != null && awaitedPlaylistId.equals(loaded.id)) {
                    awaitedPlaylistId = null;
                    setPlaylist(loaded);
                    play(awaitedTrackIndex);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            awaitedPlaylistId = null;
            sendError(e.getMessage());
        }
    }

    /**
     * Plays the playlist's track at index from its start: PLAY of the paused current track resumes
     * it instead.
     */
    private void play(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (isPaused() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** An asset from the playlist's folder; else the cached copy of a downloaded track; else its URL. */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                asset.close();
            }
        } else if (cache != null && cache.isCached(item.uri)) {
            player.setDataSource(cache.getFilePath(item.uri));
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the same one again (repeat one), else the next in the playlist's order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (!skip(true)) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getNowPlayingText();
        release();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, title));
        return true;
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    /**
     * Plays the next (or previous) track in the playlist's order. Returns false, playing nothing,
     * at the end of the list without repeat.
     */
    private boolean skip(boolean forward) {
        if (playlist == null) {
            return false;
        }
        int from = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        int to = playlist.getCurrentIndex();
        if (to == from && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            return false;
        }
        play(to);
        return true;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    /**
     * Keeps the new state on the playlist and tells the screens; the notification and the position
     * updates follow it: both while playing, the notification kept while paused, neither once stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionUpdate);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdate);
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcastManager.sendBroadcast(broadcast("broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void sendPosition() {
        broadcastManager.sendBroadcast(broadcast("broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast("broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String action) {
        return new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
