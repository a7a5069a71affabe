/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist carries state
 * between requests: LOAD replaces it with a file's contents, EXPAND builds a fuller playlist from
 * it plus four string-array resources and replaces it, and SAVE writes it to a file. Each
 * setStatus call also commits the status to private SharedPreferences, so the static helpers can
 * read the latest state from any context. CANCEL is handled in onStartCommand on the calling
 * thread, flagging the active loader and expander so the worker's checks after loading or
 * expanding report cancellation.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199388_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is written on the worker thread and read
	 * through getCurrentPlaylist by other code.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Nothing here sets this back to false, so once CANCEL arrives it stays set for the life of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio199388_PlaylistManager() {
		super("Audio199388_PlaylistManager");
		// Assigned directly rather than through setStatus, so UNKNOWN is never persisted to
		// preferences here.
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds a playlist being written, so it is left alone; otherwise
		// it is stopped by setting its state field directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent so cancellation takes effect at once
			// instead of waiting behind the running request.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}

		}
		// The CANCEL intent is still queued by super and later ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}		

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86400000 ms (24 hours) counts as stale;
				// loadIntent passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// A null or empty name is reported as ERROR_LOADING; a null name is simply left
				// out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Cancellation is checked after loading returns and wins even if a playlist was
				// produced.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader reported failure without throwing.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so a later change to the static field cannot alter the playlist
				// mid-expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id defaults to 0, which names no resource, so getStringArray throws unless
				// callers supply all four arrays.
				final int filesArrayResourceId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayResourceId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayResourceId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayResourceId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String expandedPlaylist = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving; a null filename passes this check, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(expandedPlaylist) && intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist2 = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					expandedPlaylist2 = null;
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel the
						// expansion while it runs.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayResourceId);
							String[] titles = res.getStringArray(titlesArrayResourceId);
							String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
							String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
							// Metadata is copied from the unexpanded playlist so the expanded
							// result keeps it.
							expander.description = unexpandedPlaylist.description;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.author = unexpandedPlaylist.author;
							expander.category = unexpandedPlaylist.category;
							expandedPlaylist2 = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before success, so a cancelled expansion never replaces
				// the shared playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				} else if (expandedPlaylist2 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, before the shared field is
					// replaced.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (expandedPlaylist2 != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist2;
						expandedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist2.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist2, expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME"));
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// A fresh loader per request means cancellation always reaches the current load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, ageMillis
					// is 90000000, so the file is STALE and no playlist is returned; a future
					// timestamp gives a negative age and is stale too, while a limit of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass and needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy skips it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the inputs are invalid or the save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(STATUS, value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, static readers on other
				// threads see the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not one of the
			// enum's constant names.
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus curStatus = loadStatus(context);
		// Expanding counts as loading here, so callers waiting for a load also wait for expansion.
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus curStatus = loadStatus(context);
		// Loading alone does not make the service busy; only saving and expanding do.
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio199388_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts the file however old it is.
		intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so it reflects the last setStatus call.
		errorIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errorIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) errorIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix() {
		// Callers build action names from this prefix, the same one used for the request actions
		// and broadcast actions.
		return intentPrefix;
	}

	/**
	 * Action names use this prefix, while extra keys use
	 * "com.mivorio.dev658544.app673735.PlaylistManager.extra.", which has no Audio199388.
	 */
	private static final String					intentPrefix				= "com.mivorio.dev658544.app673735.Audio199388.PlaylistManager.";
	private static final String	LOAD						= intentPrefix + "action.LOAD";
	private static final String	EXPAND						= intentPrefix + "action.EXPAND";
	private static final String	SAVE						= intentPrefix + "action.SAVE";
	private static final String	CANCEL						= intentPrefix + "action.CANCEL";
	/**
	 * Key under which setStatus stores the status name in the preference file.
	 */
	private static final String	STATUS		= "STATUS";
}
