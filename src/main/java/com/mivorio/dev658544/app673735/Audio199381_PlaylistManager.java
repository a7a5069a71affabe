/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. onHandleIntent
 * dispatches on the intent action; loading goes through loadPlaylist and a PlaylistLoader with an
 * age check, expansion feeds four resource arrays into a PlaylistExpander seeded from the current
 * playlist, and saving wraps a playlist in a new PlaylistLoader. Successful results land in the
 * static currentPlaylist, so expanding or saving needs an earlier load or expand. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, and each outcome is
 * announced through LocalBroadcastManager. A cancel intent is caught on the main thread in
 * onStartCommand and is checked by the worker after its long-running calls return.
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

public class Audio199381_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use this prefix, while the public extra keys use
     * PLAYLIST_ACTION_PREFIX, which lacks the class segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev658544.app673735.Audio199381.PlaylistManager.";
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev658544.app673735.PlaylistManager.";
    /**
     * SharedPreferences file whose only key in this class is "STATUS", written by persistStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev658544.app673735.Audio199381.PlaylistManager";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms, which still fits in an int before widening to long; applies
     * only when a LOAD intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000); // 1 day

    public static final String FILENAME =
            PLAYLIST_ACTION_PREFIX + "extra.FILENAME";
    public static final String MAX_AGE_MILLISECS =
            PLAYLIST_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID =
            PLAYLIST_ACTION_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID =
            PLAYLIST_ACTION_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID =
            PLAYLIST_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID =
            PLAYLIST_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING =
            PLAYLIST_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID =
            PLAYLIST_ACTION_PREFIX + "extra.PLAYLIST_ID";
    public static final String STATUS =
            PLAYLIST_ACTION_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives the service instance; it is replaced only after a successful load or
     * expand and is left unchanged on any failure.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving; each load or save replaces it, so onDestroy and a
     * cancel act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist pl) {currentPlaylist = pl; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio199381_PlaylistManager() {
        super("Audio199381_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every outcome path sends a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While a save is running the loader is left alone so a partly written file is not cut
        // off; an expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * at once instead of waiting behind the current job. The cancel intent still goes to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The expander check matters only when an earlier EXPAND in this same service
                    // instance was cancelled.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                        // Not loaded
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra(FILENAME, filename);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = basePlaylist.id;
                    // Each id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops expansion before it starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String locations[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descsResId);
                                String types[] = res.getStringArray(typesResId);

                                // Copy playlist-level fields from the base playlist
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;

                                // The four arrays are passed in matching order; expand fills in
                                // the tracks and build yields the new playlist.
                                expandedPlaylist = expander.expand(locations, titles, descriptions, types).build();
                            }
                        }
                    }

                    // This check comes before the result check, so a cancel during expand is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast and uses the expanded
                        // playlist; its own status and broadcast follow.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from marking the loader cancelled mid-save.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(FILENAME);
                // If nothing has been loaded or expanded yet, the null playlist makes savePlaylist
                // report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null
     * with the reason in status. A loader that reports failure without throwing leaves status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                long currentGmtTimeMilliSeconds = System.currentTimeMillis();

                // Load file
                storage.load(this, filename);

                if (storage.isCancelled() || storage.hasFailed()) {
                    return null;
                }

                // Check modification time
                long lastModifySecs = currentGmtTimeMilliSeconds - storage.timestamp;
                if (maxAgeMilliSecs > 0 && (lastModifySecs < 0 || lastModifySecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears only about fresh playlists; stale ones are never
                    // converted.
                    AudioService.onPlaylistLoaded(playlist);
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
     * On success this returns early with SAVED; a rejected argument or an IOException falls
     * through to ERROR_SAVING. The error broadcast gets the filename even when it is null, and
     * broadcastError then omits it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call from another component sees the new
        // value once this returns.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been persisted. The stored string always comes from
     * name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so callers can check
     * progress without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio199381_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist, so a load started this way accepts a
        // saved file of any age.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status the caller set just before, such as CANCELLED_LOADING or
        // ERROR_EXPANDING; filename and playlist id are added only when non-null.
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast name starts with this prefix, and the public API exposes it only
     * through this method.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
