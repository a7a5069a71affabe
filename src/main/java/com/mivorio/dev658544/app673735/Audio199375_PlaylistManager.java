/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A static shared playlist carries the current
 * result between requests: a successful load or expand replaces it, and expand and save read it.
 * Every call to setStatus also writes the status to a private SharedPreferences file, so other
 * components can poll progress through readStatus and its helpers. Cancel requests arrive on the
 * main thread through onStartCommand, which sets volatile flags that the worker checks after each
 * long step.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199375_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from main-thread callbacks, hence volatile;
	 * broadcastError and the not-loaded broadcast send its name as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared in this class, so once a cancel arrives, any later request handled by this
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel the active load or save from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives each service instance and is the hand-off between a load, a later
	 * expand and a save.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager localBroadcastManager;


	public Audio199375_PlaylistManager() {
		super("Audio199375_PlaylistManager");
	}


	/**
	 * Lets other code seed the playlist that EXPAND_ACTION and SAVE_ACTION operate on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio199375_PlaylistManager.sharedPlaylist = playlist;
	}


	static Playlist getSharedPlaylist() {
		return Audio199375_PlaylistManager.sharedPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a write in progress is not
		// abandoned when the service stops; the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
				(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio199375_PlaylistManager.CANCEL_ACTION.equals(action)) {
				this.cancelled = true;

				// Unlike onDestroy, this also marks a loader that is currently saving as
				// cancelled.
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (this.playlistExpander != null)
					this.playlistExpander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio199375_PlaylistManager.LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						Audio199375_PlaylistManager.FILENAME_EXTRA);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMs = intent.getLongExtra(
						Audio199375_PlaylistManager.MAX_AGE_EXTRA,
						Audio199375_PlaylistManager.DEFAULT_MAX_AGE_MS);

				// A null filename gives an error broadcast with no FILENAME_EXTRA, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);

				// Cancellation wins over a loaded playlist, which is then dropped even though
				// loadPlaylist has already passed it to AudioService.
				if (this.cancelled || (this.playlistLoader != null &&
						this.playlistLoader.isCancelled()) || (this.playlistExpander != null &&
						this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(
								Audio199375_PlaylistManager.PLAYLIST_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast goes out, so receivers that call
						// getSharedPlaylist see the new playlist.
						Audio199375_PlaylistManager.sharedPlaylist = newPlaylist;

						broadcast.putExtra(Audio199375_PlaylistManager.FILENAME_EXTRA, filename);

						broadcast.putExtra(Audio199375_PlaylistManager.PLAYLIST_ID_EXTRA,
								newPlaylist.id);


						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(
							Audio199375_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					broadcast.putExtra(Audio199375_PlaylistManager.STATUS_EXTRA, this.status.name());

					broadcast.putExtra(Audio199375_PlaylistManager.FILENAME_EXTRA, filename);

					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (Audio199375_PlaylistManager.EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				final Playlist currentPlaylist = Audio199375_PlaylistManager.sharedPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;

					final Resources resources = getResources();

					// Each array id defaults to 0 when absent, so callers are expected to supply
					// all four.
					final int filesArrayResId = intent.getIntExtra(
							Audio199375_PlaylistManager.FILES_RES_ID_EXTRA, 0);

					final int titlesArrayResId = intent.getIntExtra(
							Audio199375_PlaylistManager.TITLES_RES_ID_EXTRA, 0);

					final int descriptionsArrayResId = intent.getIntExtra(
							Audio199375_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);

					final int trackTypesArrayResId = intent.getIntExtra(
							Audio199375_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

					final String filename = intent.getStringExtra(
							Audio199375_PlaylistManager.FILENAME_EXTRA);

					// A null filename passes this test; with the flag set, savePlaylist then
					// reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) &&
							intent.getBooleanExtra(
									Audio199375_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA,
									false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (currentPlaylist != null && resources != null) {
						// Metadata is copied from the current playlist so that the expanded
						// playlist keeps its author, description, image and category.
						this.playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);

						if (this.playlistExpander != null) {
							final String[] files = resources.getStringArray(filesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(
									descriptionsArrayResId);
							final String[] trackTypes = resources.getStringArray(
									trackTypesArrayResId);

							this.playlistExpander.author = currentPlaylist.author;
							this.playlistExpander.description = currentPlaylist.description;
							this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
							this.playlistExpander.category = currentPlaylist.category;

							newPlaylist = this.playlistExpander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}

					if (this.cancelled || (this.playlistExpander != null &&
							this.playlistExpander.isCancelled())) {
						// Skips a second error broadcast when the early cancel branch above has
						// already sent one.
						if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);

							broadcastError(null, playlistId);
						}
					} else if (newPlaylist != null) {
						// AudioService receives the playlist from before expansion, because the
						// shared playlist is replaced only afterwards.
						setStatus(PlaylistStatus.EXPANDED);

						// Notify AudioService that the playlist is expanded
						AudioService.onPlaylistExpanded(currentPlaylist);

						// Notify the rest of the app that the playlist is expanded
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(
									Audio199375_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio199375_PlaylistManager.sharedPlaylist = newPlaylist;

							broadcast.putExtra(Audio199375_PlaylistManager.PLAYLIST_ID_EXTRA,
									newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}

						// The status then moves on to SAVED or ERROR_SAVING, so EXPANDED is no
						// longer what readStatus returns.
						if (doSave)
							// This sets the status to SAVING
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
			} else if (Audio199375_PlaylistManager.SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audio199375_PlaylistManager.sharedPlaylist;
				final String filename = intent.getStringExtra(
						Audio199375_PlaylistManager.FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			} else if (Audio199375_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled, and sets the matching
	 * status. The time is taken before loading, so age is measured from when the request started.
	 * Example: maxAgeMs 86400000 and a timestamp 90000000 ms before now give an age above the
	 * limit, so the result is STALE and null. A negative age, from a timestamp in the future, also
	 * counts as stale, and a maxAgeMs of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist newPlaylist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				// A failed load that throws nothing leaves the status at LOADING.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long playlistAgeMs = now - this.playlistLoader.timestamp;

					if (maxAgeMs > 0 && (playlistAgeMs < 0 || playlistAgeMs > maxAgeMs))
						setStatus(PlaylistStatus.STALE);
					else {
						newPlaylist = this.playlistLoader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Notify the service that the playlist has been loaded
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}


	/**
	 * Replaces playlistLoader with one that wraps the playlist, so a cancel or onDestroy during
	 * the write targets the save. Any path without success, including a null playlist or empty
	 * filename, ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;

			try {
				this.playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// commit() writes synchronously, so the new status is on disk before the worker goes on
		// and other components polling readStatus see it straight away.
		storeStatus(SPM_PREFS_NEW_STATUS_KEY, newStatus);
	}


	private void storeStatus(String status_key, PlaylistStatus newStatus) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SPM_PREFS_FILENAME,
				Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(status_key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Returns UNKNOWN when nothing is stored. The stored value outlives the service, so a process
	 * killed mid-load leaves LOADING behind. valueOf throws if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = context.getSharedPreferences(SPM_PREFS_FILENAME,
				Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(SPM_PREFS_NEW_STATUS_KEY))
			result = PlaylistStatus.valueOf(sharedPrefs.getString(SPM_PREFS_NEW_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));

		return result;
	}


	/**
	 * Reads the persisted status, so it works even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus newStatus = readStatus(context);

		return (newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus newStatus = readStatus(context);

		return (newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING);
	}


	static Intent createLoadIntent(Context context, String fileName) {
		final Intent result = new Intent(LOAD_ACTION, null, context,
				Audio199375_PlaylistManager.class);

		result.putExtra(FILENAME_EXTRA, fileName);

		// Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
		result.putExtra(MAX_AGE_EXTRA, 0L);

		return result;
	}


	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Audio199375_PlaylistManager.FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is always attached; filename and playlist id are added only when non-null.
		broadcast.putExtra(STATUS_EXTRA, this.status.name());

		if (filename != null)
			broadcast.putExtra(FILENAME_EXTRA, filename);

		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		localBroadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Exposes the prefix shared by every action string below.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/* Intent actions */

	private static final String ACTION_PREFIX =
			"com.mivorio.dev658544.app673735.Audio199375.PlaylistManager.";

	/**
	 * These four are commands sent to the service; the constants after them are broadcasts that
	 * the service sends out.
	 */
	public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	/* Intent extras */

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev658544.app673735.";

	public static final String FILENAME_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";

	public static final String FILES_RES_ID_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

	public static final String TITLES_RES_ID_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String MAX_AGE_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String SAVE_AFTER_EXPANDING_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String STATUS_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	public static final String PLAYLIST_ID_EXTRA =
			EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";


	/* Other constants */

	public static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Name of the preferences file that storeStatus writes and readStatus reads.
	 */
	public static final String SPM_PREFS_FILENAME =
			"com.mivorio.dev658544.app673735.Audio199375.PlaylistManager";

	/**
	 * Key under which the status name is stored.
	 */
	public static final String SPM_PREFS_NEW_STATUS_KEY = "STATUS";
}
