/*
 * Runs playlist loading, expanding and saving on a background worker and reports each outcome as a
 * local broadcast. The intent's action picks the branch in onHandleIntent: loading uses
 * PlaylistLoader, expanding uses PlaylistExpander, and saving writes through a PlaylistLoader
 * built from a playlist. The current playlist is kept in a static cache. Expand and save read it,
 * and successful loads and expansions replace it. Status changes are held in a field and also
 * stored in shared preferences, so other components can check progress through the static status
 * helpers. A CANCEL intent takes effect as soon as it is delivered, not after earlier queued work.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev658544.app673735.Playlist.PlaylistExpander;
import com.mivorio.dev658544.app673735.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199401_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance and by static callers. It is set by setCachedPlaylist and by the
     * loaded and expanded broadcasts, and it is the input for expanding and saving.
     */
    private static Playlist cachedPlaylist;
    /**
     * The volatile fields are written on the worker thread that runs onHandleIntent and are also
     * read or changed from onStartCommand and onDestroy on the main thread. status holds the last
     * value passed to setStatus and is sent with error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. LOAD and EXPAND check it so they report a cancellation instead
     * of a result.
     */
    private volatile boolean cancelled;
    
    /**
     * Created in onCreate, so broadcasts reach only receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }
    
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }
    
    public Audio199401_PlaylistManager() {
        super("Audio199401_PlaylistManager");
    }

    /**
     * The action strings handled here and the broadcast names sent here all begin with this
     * prefix, followed by "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or queued load is marked cancelled unless the status is SAVING, because
        // savePlaylist also keeps its writer in loader and a save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a loader or expander that is still working on the worker thread. stopSelf
            // then asks the service to stop.
            if("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent. A value of 0 or less
                // turns the staleness check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name is reported as ERROR_LOADING without creating a loader.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation by the flag or by either worker is checked after loading and
                    // overrides any playlist that was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if(playlist != null) {
                            // finished loading. notify broadcast receivers
                            broadcastLoaded(playlist, fileName);
                        } else {
                            // A null playlist means stale, not found, I/O error or loader failure.
                            // The STATUS extra tells receivers which one.
                            broadcastNotLoaded(fileName);
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String mappingId = null;
                // Expansion starts from the cached playlist. Without one, the request fails at
                // once with ERROR_EXPANDING and no ids.
                Playlist originalPlaylist = cachedPlaylist;
                if(originalPlaylist != null) {
                    mappingId = originalPlaylist.id;
                    // Each id names a string-array resource. The file, title, description and
                    // track type arrays are passed together to the expander.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a name other than the empty
                    // string. A null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Read once, so the outcome checks below know this cancellation was already
                    // reported and send nothing more.
                    final boolean cancelledBeforeStart = cancelled;
                    if(cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if(originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Metadata that does not come from the resource arrays is copied
                                // from the cached playlist.
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.category = originalPlaylist.category;
                                // cancel() from onStartCommand or onDestroy can reach this
                                // expander while expand runs, which is why isCancelled is checked
                                // afterwards.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcome order: earlier cancellation, cancelled expander, built playlist,
                    // then error. Error broadcasts carry the cached playlist's id as PLAYLIST_ID.
                    if(cancelledBeforeStart) {
                        // already reported as cancelled above
                    } else if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mappingId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the cached, unexpanded playlist, before
                        // broadcastExpanded replaces the cache with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if(playlist != null) {
                            // finished expanding. notify broadcast receivers
                            broadcastExpanded(playlist);
                        }
                        // Saving comes after the expanded broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and each step sends its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,mappingId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
                
            } else if ("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is cached when this intent is handled. With no cached
                // playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = cachedPlaylist;
                final String fileName = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled above in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when it loaded and is fresh. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancellation or failure without an
     * exception, the status stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it during
        // the load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading. For example, with maxAge 86400000 and a
                // timestamp 90000000 ms earlier, age is 90000000, which exceeds maxAge, so the
                // status is STALE. A timestamp later than the clock gives a negative age and is
                // also STALE.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * A null playlist, a missing or empty name, or an I/O failure ends in ERROR_SAVING and an
     * error broadcast. broadcastSaved is sent only after save returns normally.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;

        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader, so while the status is SAVING, onDestroy leaves this save running.
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is also stored through saveStatus, so getStatus in other components sees it.
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String identifier, PlaylistStatus status) {
        SharedPreferences sharedPreferences = null;
        // Uses the same preferences name and mode 0 (private) as getStatus. "STATUS" is the only
        // key written here.
        sharedPreferences = getSharedPreferences("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager", 0);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(identifier, status.name());
                // commit writes before it returns, so the stored status matches the field before
                // the next step starts.
                editor.commit();
            }
        }
    }    
    
    /**
     * Returns UNKNOWN until a status has been stored. saveStatus stores enum names, which valueOf
     * maps back to constants.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = null;
        sharedPreferences = cw.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager", 0);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * These helpers read the stored status, so they give the last status written even when the
     * service is no longer running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.action.LOAD", null, context, Audio199401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", fileName);
        // MAX_AGE 0 turns off the staleness check in loadPlaylist, so any saved playlist that
        // loads is returned regardless of age.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastLoaded(final Playlist playlist, final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache is set before the broadcast is sent, so a receiver that calls
        // getCachedPlaylist finds this playlist.
        cachedPlaylist = playlist;
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
        // without throwing.
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing the cache means a later SAVE writes the expanded playlist.
        cachedPlaylist = playlist;
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * STATUS lets receivers tell cancellation from failure. FILENAME and PLAYLIST_ID are added
     * only when they are not null.
     */
    private void broadcastError(final String fileName, final String mappingId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.Audio199401.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", fileName);
        if(mappingId != null) intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", mappingId);
        broadcastManager.sendBroadcast(intent);
    }
}
