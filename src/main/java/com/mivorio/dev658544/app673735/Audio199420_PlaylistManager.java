/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * by local broadcast. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds
 * a fuller playlist from four string-array resources with a PlaylistExpander. SAVE writes the
 * cached playlist back through a new PlaylistLoader. The last loaded or expanded playlist lives in
 * a static field that EXPAND and SAVE read, so one of them only succeeds after that field has been
 * filled. Each status change is also written to shared preferences, where the static helpers read
 * it; CANCEL is acted on at once on the main thread by flagging the running loader or expander.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199420_PlaylistManager extends IntentService {
    /**
     * Action names, extra keys and broadcast actions; broadcast and action names share
     * ACTION_PREFIX, which getActionPrefix exposes to receivers.
     */
    private static class Vars {
        static String ACTION_PREFIX = "com.mivorio.dev658544.app673735.Audio199420.PlaylistManager.";

        /**
         * Preferences file that holds the persisted status under the key "STATUS".
         */
        static String PREFERENCES_NAME = "com.mivorio.dev658544.app673735.Audio199420.PlaylistManager";

        // actions
        static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        // parameters
        static String PARAM_FILENAME = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME";
        static String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static String PARAM_FILES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID";
        static String PARAM_TITLES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID";
        static String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Long extra; when absent, LOAD uses 86400000 ms (one day), and createLoadIntent sends 0
         * to switch the age check off.
         */
        static String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS";
        /**
         * Carries PlaylistStatus.name(), so receivers can turn it back with
         * PlaylistStatus.valueOf.
         */
        static String PARAM_STATUS = "com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS";
        static String PARAM_PLAYLIST_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID";

        // broadcasts
        static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    }

    // cached playlist
    private static Playlist m_lastPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and never cleared in this class, so later LOAD or EXPAND
     * intents handled by the same instance also report cancelled.
     */
    private volatile boolean cancelled;

    // loader and expander in progress
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both are set on the worker thread and may be cancelled from the main thread; loader is also
     * replaced by savePlaylist, so it can hold a saving loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio199420_PlaylistManager() {
        super("Audio199420_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        m_lastPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return m_lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves a loader that savePlaylist created alone, so a save in progress
        // is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here rather than in onHandleIntent, because that method would only see
            // CANCEL after every queued intent before it had finished.
            if (Vars.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which repeats the cancel checks for anything still
                // pending or running.
                stopSelf();
            }
        }
        
        // CANCEL is also passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Vars.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(Vars.PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Vars.PARAM_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name sets ERROR_LOADING; for null, broadcastError leaves the
                // file name extra out.
                if(playlistFileName == null || "".equals(playlistFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // at LOADING when the loader was cancelled or failed without throwing.
                final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                // Checked after the load because a cancel can arrive while it runs; an expander
                // left cancelled by an earlier EXPAND also turns this load into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // broadcast loaded playlist
                        final Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(Vars.BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself is not put in the broadcast, only its id, so
                        // receivers fetch it through getPlaylist, which is why it is cached before
                        // sending.
                        Audio199420_PlaylistManager.setPlaylist(loadedPlaylist);
                        loadedBroadcast.putExtra(Vars.PARAM_FILENAME, playlistFileName);
                        loadedBroadcast.putExtra(Vars.PARAM_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                } else {
                    // broadcast not loaded
                    final Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(Vars.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded, for example STALE when the file was
                    // older than the allowed age.
                    notLoadedBroadcast.putExtra(Vars.PARAM_STATUS, status.name());
                    notLoadedBroadcast.putExtra(Vars.PARAM_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (Vars.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD, an earlier EXPAND or setPlaylist last cached.
                final Playlist loadedPlaylist = Audio199420_PlaylistManager.getPlaylist();

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist.id;

                // All four ids are needed, since each one is passed to getStringArray below.
                final int filesResId = intent.getIntExtra(Vars.PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Vars.PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Vars.PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Vars.PARAM_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(Vars.PARAM_FILENAME);
                // Saving only happens when the flag is true and the name is not empty; a null name
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(Vars.PARAM_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    if (loadedPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {
                            // expand playlist
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.category = loadedPlaylist.category;
                                expander.description = loadedPlaylist.description;
                                // expand takes the four arrays together, and build produces the
                                // new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrived during expand makes the result be dropped, so the cache
                // keeps the unexpanded playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the playlist that was loaded, not the expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) { 

                        // broadcast expanded playlist
                        final Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(Vars.BROADCAST_PLAYLIST_EXPANDED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced before the broadcast so a receiver calling
                        // getPlaylist sees the expanded playlist.
                        Audio199420_PlaylistManager.setPlaylist(expandedPlaylist);
                        loadedBroadcast.putExtra(Vars.PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedBroadcast);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends at SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Vars.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the cached playlist; a null cache or a missing name ends in ERROR_SAVING.
                final Playlist playlist = Audio199420_PlaylistManager.getPlaylist();
                final String playlistFileName = intent.getStringExtra(Vars.PARAM_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (Vars.ACTION_CANCEL.equals(action)) {
                // handled on main thread
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // get current time
                final long currentTimeMillis = System.currentTimeMillis();

                // open playlist file
                loader.load(this, playlistFileName);

                // if neither cancelled nor failed
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // get playlist age
                    final long millisecsSinceUpdated = currentTimeMillis - loader.timestamp;

                    // if max age set to zero or playlist age is within range
                    if (maxAgeMillisecs <= 0 || (millisecsSinceUpdated >= 0 && millisecsSinceUpdated <= maxAgeMillisecs)) {

                        // load playlist
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh playlists; a stale one is neither
                        // converted nor reported here.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist with a new PlaylistLoader and broadcasts SAVED. A null playlist, a null
     * or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && !("".equals(playlistFileName) || playlistFileName == null)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here is why onDestroy checks for SAVING before cancelling
            // the loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the save did not return early from the try block.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step, so the static helpers see the same
     * value without access to the service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(Vars.PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (sp != null && (editor = sp.edit()) != null) {
            editor.putString(statusKey, status.name());
            // commit writes to disk before returning, which is acceptable here because this runs
            // on the worker thread.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN until any status has been stored. Stored values come only from
     * status.name(), so valueOf maps them back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences(Vars.PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    private void broadcastSaved(String playlistFileName) {
        final Intent savedBroadcast = new Intent();

        savedBroadcast.setAction(Vars.BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(Vars.PARAM_FILENAME, playlistFileName);

        broadcastManager.sendBroadcast(savedBroadcast);
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent errorBroadcast = new Intent();

        errorBroadcast.setAction(Audio199420_PlaylistManager.Vars.BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status at the time it is sent, for example
        // ERROR_EXPANDING or CANCELLED_LOADING, so receivers can tell failures apart.
        errorBroadcast.putExtra(Vars.PARAM_STATUS, status.name());

        // Extras are added only when known, so receivers must allow for a missing file name or
        // playlist id.
        if(playlistFileName != null)
            errorBroadcast.putExtra(Vars.PARAM_FILENAME, playlistFileName);

        if(playlistId != null)
            errorBroadcast.putExtra(Vars.PARAM_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Explicit intent with the LOAD action, so it starts this service and is handled on its
        // worker thread.
        final Intent loadIntent = new Intent(Vars.ACTION_LOAD, null, context, Audio199420_PlaylistManager.class);
        loadIntent.putExtra(Vars.PARAM_FILENAME, playlistFileName);
        // force load
        loadIntent.putExtra(Vars.PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * These helpers read the persisted status, which keeps its last value after the service stops;
     * an expand interrupted before any later status write therefore still reads as EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets receivers build or match the broadcast action names without access to the private Vars
     * class.
     */
    public static String getActionPrefix() {
        return Vars.ACTION_PREFIX;
    }
}
