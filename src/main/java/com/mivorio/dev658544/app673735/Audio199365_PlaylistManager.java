/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current Playlist lives in a static field
 * shared with callers: load and expand results replace it when they are broadcast, and expand and
 * save read it. Each status change is written to private SharedPreferences, so other components
 * can poll it through getStatus and the is* helpers. Cancel intents are caught in onStartCommand
 * on the main thread, so they can act while a queued job runs; they flag the service and cancel
 * the active loader or expander.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio199365_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is the value setCurrentPlaylist and
     * getCurrentPlaylist share.
     */
    private static Playlist currentPlaylist = null;
    /**
     * volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so once a cancel arrives it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences file shared by saveStatus and getStatus; the status is stored under
     * const_propstatus as an enum name.
     */
    private static String const_preferences = "com.mivorio.dev658544.app673735.Audio199365.PlaylistManager";
    private static String const_propstatus = "STATUS";
    private static String const_actionPrefix = "com.mivorio.dev658544.app673735.Audio199365.PlaylistManager.";
    static String const_actionLoad = const_actionPrefix + "action.LOAD";
    static String const_actionSave = const_actionPrefix + "action.SAVE";
    static String const_actionCancel = const_actionPrefix + "action.CANCEL";
    static String const_actionExpand = const_actionPrefix + "action.EXPAND";
    static String const_broadcastLoaded = const_actionPrefix + "broadcast.PLAYLIST_LOADED";
    static String const_broadcastNotLoaded = const_actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static String const_broadcastSaved = const_actionPrefix + "broadcast.PLAYLIST_SAVED";
    static String const_broadcastExpanded = const_actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static String const_broadcastError = const_actionPrefix + "broadcast.ERROR";
    static String const_extraFileName = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME";
    static String const_extraPlaylistId = "com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID";
    static String const_extraStatus = "com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS";
    /**
     * Value in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    static String const_extraMaxAgeMillsecs = "com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String const_extraStreamsResId = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID";
    static String const_extraTitlesResId = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID";
    static String const_extraDescriptionsResId = "com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String const_extraTrackTypesResId = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static String const_extraSaveAfterExpanding = "com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio199365_PlaylistManager() {
        super("Audio199365_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not cancelled; a
        // pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with a job.
            if (const_actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel the loader task.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel the expander task.
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service whatever other intents are still
                // queued.
                stopSelf();
            }
        }
        // Cancel intents are still passed on to super, so they also reach onHandleIntent, where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (const_actionLoad.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(const_extraFileName);
                // The default is 24000*60*60 = 86,400,000 ms, or 24 hours; createLoadIntent always
                // sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(const_extraMaxAgeMillsecs, 24000 * 60 * 60);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading, because loadPlaylist also returns null on cancel, and
                    // without this check a cancel would be broadcast as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Null here covers stale, not found, I/O error or loader failure; the
                        // receiver tells them apart by the status that loadPlaylist left in the
                        // STATUS extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (const_actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later setCurrentPlaylist cannot swap the playlist
                // during expansion.
                final Playlist incomplete = currentPlaylist;
                if (incomplete != null) {
                    final String incompleteId = incomplete.id;
                    final int fileResourceId = intent.getIntExtra(const_extraStreamsResId, 0);
                    final int titleResourceId = intent.getIntExtra(const_extraTitlesResId, 0);
                    final int descResourceId = intent.getIntExtra(const_extraDescriptionsResId, 0);
                    final int trackTypesResourceId = intent.getIntExtra(const_extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(const_extraFileName);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(const_extraSaveAfterExpanding, false);
                    Playlist expanded = null;

                    // A cancel that arrived before this point aborts before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomplete.id);
                        return;
                    } else if (incomplete != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(fileResourceId);
                                final String[] titles = resources.getStringArray(titleResourceId);
                                final String[] descriptions = resources.getStringArray(descResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Author, image, description and category are copied from the
                                // incomplete playlist, while expand takes the four resource arrays
                                // and build produces the expanded Playlist.
                                expander.author = incomplete.author;
                                expander.imageUrl = incomplete.imageUrl;
                                expander.description = incomplete.description;
                                expander.category = incomplete.category;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over any result that build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompleteId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the incomplete playlist first; the broadcast
                        // then replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(incomplete);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, incompleteId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (const_actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING and an error broadcast.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(const_extraFileName);
                savePlaylist(playlist, filename);
            } else if (const_actionCancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Stale, missing and unreadable
     * files each set their own status and give null; cancel and loader failure also give null but
     * leave the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                final long age = now - loader.timestamp;
                // With maxAge 86,400,000 and a file saved 25 hours ago, age is 90,000,000, which
                // is over the limit, so the result is STALE and null; a negative age means the
                // timestamp is later than now.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // File is either from the future or too old.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends the loaded broadcast.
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
     * On success it broadcasts saved and returns early; every other path falls through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Keeps the in-memory field and the persisted copy in step; the broadcasts read the field.
        status = newStatus;
        saveStatus(const_propstatus, newStatus);
    }

    private void saveStatus(String property, PlaylistStatus newStatus)
    {
        SharedPreferences p = getSharedPreferences(const_preferences, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(property, newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value once setStatus returns.
                e.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than any service instance, so it works even when the
     * service is not running; it returns UNKNOWN when no status was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(const_preferences, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(const_propstatus)) {
                final String temp = p.getString(const_propstatus, PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(temp);
            }
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // isLoading treats EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but
        // not LOADING.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    // Intent builders

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Builds an explicit intent for this service; max age 0 turns off the staleness check, so
        // a saved file loads whatever its timestamp.
        Intent intent = new Intent(const_actionLoad, null, context, Audio199365_PlaylistManager.class);
        intent.putExtra(const_extraFileName, fileName);
        intent.putExtra(const_extraMaxAgeMillsecs, 0L);
        return intent;
    }

    // Intent builders end

    // Broadcasts

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(const_broadcastLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(const_extraFileName, fileName);
        intent.putExtra(const_extraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(const_broadcastNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status that loadPlaylist left, for example STALE or NOT_FOUND.
        intent.putExtra(const_extraStatus, status.name());
        intent.putExtra(const_extraFileName, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(const_broadcastExpanded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(const_extraPlaylistId, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(const_broadcastSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(const_extraFileName, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(const_broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(const_extraStatus, status.name());
        // Each extra is left out when null, so receivers must handle a missing filename or
        // playlist id.
        if (fileName != null) {
            intent.putExtra(const_extraFileName, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(const_extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts end

    public static String getActionPrefix() { return const_actionPrefix; }
}
