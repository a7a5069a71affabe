/*
 * Loads a cached playlist from a file, expands the current playlist from string-array resources,
 * and saves it, reporting each outcome as a local broadcast. Queued actions run one at a time in
 * onHandleIntent on the worker thread. CANCEL is caught earlier, in onStartCommand on the main
 * thread, so it can raise the cancelled flag and stop the active loader or expander while a queued
 * job is still running. The static currentPlaylist passes data between steps: LOAD and EXPAND set
 * it, EXPAND needs it to be set already, and SAVE writes it out. Every status change goes through
 * setStatus, which also persists it, so readStatus and the is... helpers can query progress from
 * any context.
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
 * Performs and reports the progress of the following activities:
 * 1. Loading a cached playlist if it is up-to-date
 *    Either broadcast a message that the playlist is loaded or that it is not
 * 2. Expanding the playlist by getting the contents of each entry
 *    Broadcast a message that the playlist has been expanded
 * 3. Saving the playlist to a cache file
 *    Broadcast a message that the playlist has been saved
 */
public class Audio199418_PlaylistManager extends IntentService {
    // Package prefix for all actions
    public static String getPackagePrefix() {
        // The action and broadcast strings in this class spell this prefix out in full rather than
        // calling this method.
        return "com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.";
    }

    // Most recently loaded or expanded playlist, shared with the rest of the app.
    private static Playlist currentPlaylist = null;

    /**
     * The field is static, so the playlist belongs to the process rather than to a service
     * instance and outlives the service while the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Workers. Will be stopped if service is.
    private volatile Playlist.PlaylistLoader store;
    /**
     * These fields are volatile because onStartCommand (main thread) and onHandleIntent (worker
     * thread) both read and write them.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and only to true; a new service instance starts with it
     * false.
     */
    private volatile boolean                  cancelled;
    /**
     * Mirrored into shared preferences by setStatus; broadcasts report it through the STATUS
     * extra.
     */
    private volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so it is ready before any intent is handled; every broadcast stays
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public Audio199418_PlaylistManager() {
        super("Audio199418_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // super.onCreate must run first because IntentService starts its worker thread there.
        super.onCreate();
        // Get ready for messages
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop anything lengthy currently in progress
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null) {
                if (this.store.isPending() || this.store.isRunning()) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
    When an intent comes in that is not to be queued it can come directly into this method,
    rather than waiting for this thread to have processed all the other actions on the queue.
    Otherwise we'd never be able to cancel anything.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, ahead of the queue, so flags are set while a queued job is still
            // running; that job sees them at its next cancellation check. The intent is still
            // passed to super and is ignored when dequeued.
            if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Queue the intent for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with an intent to queue.
     * Some actions will be directly executed in onStartCommand().
     *
     * @param intent The value passed to
     *               {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The default max age is 1000*60*60*24 = 86,400,000 ms (24 hours). createLoadIntent
            // always passes 0 instead, which turns the age check off.
            if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                final long   maxAge   = intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (long) 1000 * 60 * 60 * 24);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports an
                    // error even if a playlist came back.
                    if ((this.cancelled) ||
                            ((this.store != null)    && (this.store.isCancelled())) ||
                            ((this.expander != null) && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on a successful load.
                            setCurrentPlaylist(playlist);
                            result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // The STATUS extra tells why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reports failure, loadPlaylist leaves the
                        // status at LOADING.
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", this.status.name());
                        result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(result);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Don't expand if the current playlist hasn't been created yet
                Playlist origPlaylist = getCurrentPlaylist();
                // Without a current playlist there is nothing to expand, so ERROR_EXPANDING is
                // broadcast with no filename and no id.
                if (origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;
                    // All four ids must name string-array resources; the 0 defaults name none.
                    final int filesId        = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId       = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId   = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String  filename         = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. With the flag true,
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING after
                    // the expansion succeeds.
                    final boolean saveAfterExpand  = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A cancel that arrived before expansion began ends the job here, before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the original's metadata and builds a new
                            // Playlist from the four parallel arrays; the original is not
                            // modified.
                            this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                this.expander.author = origPlaylist.author;
                                this.expander.description = origPlaylist.description;
                                this.expander.imageUrl = origPlaylist.imageUrl;
                                this.expander.name = origPlaylist.name;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over any playlist the expander
                    // returned.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist; the shared current
                        // playlist is replaced with the expanded one afterwards.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(result);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get that before
                        // PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever is current. With no playlist or no filename, savePlaylist
                // broadcasts ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing. Handled in onStartCommand.
            }
        }
    }

    /**
     * A new loader is created per call and stored in the field, so CANCEL and onDestroy can reach
     * it. The time is taken before load, so the time spent loading does not count toward the
     * file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.store != null) {
            try {
                final long now = System.currentTimeMillis();
                this.store.load(Audio199418_PlaylistManager.this, filename);
                if ((this.store.isCancelled()) || (this.store.hasFailed())) {
                    playlist = null;
                } else {
                    long age = now - this.store.timestamp;
                    // maxAge <= 0 accepts any age. Example: timestamp one hour old with a 24 h
                    // limit gives age 3,600,000 <= 86,400,000, so FRESH. A timestamp in the future
                    // gives a negative age, so STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = this.store.toPlaylist(Audio199418_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND its own status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and sends PLAYLIST_SAVED, then returns. Invalid input and an IOException
     * both fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(Audio199418_PlaylistManager.this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy are updated together, so in-service checks and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from any
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. This class stores only enum names, so valueOf gets a
     * valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The helpers read the persisted status rather than a service field, so they work without a
     * service instance. They reflect the last status written, which remains after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 turns off the freshness check, so any cached file that reads successfully is used.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.action.LOAD", null,
                context, Audio199418_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must check that they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev658544.app673735.Audio199418.PlaylistManager.broadcast.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            result.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(result);
    }
}
