/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Callers send action intents;
 * onStartCommand sees cancel requests on the main thread before they are queued, and sets the
 * cancelled flag and cancels the current loader or expander. Every status change goes through
 * setStatus, which also writes it to private SharedPreferences so that the static read helpers can
 * check progress from another component. The loaded or expanded playlist is kept in a static field
 * that the expand and save actions read back.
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

public class Audio199408_PlaylistManager extends IntentService {
	private static final String AppCode = "com.mivorio.dev658544.app673735";
	private static final String AppPrefix = "com.mivorio.dev658544.app673735.Audio199408.";

	/**
	 * Actions are built on AppPrefix and extras on AppCode, so the two kinds of key use different
	 * prefixes; LOAD_FILENAME_EXTRA and FILENAME_EXTRA come out as the same key string.
	 */
	private static final String ActionPrefix = AppPrefix + "PlaylistManager.";
	private static final String ExtraPrefix = AppCode + ".PlaylistManager.";
	private static final String PREFS_NAME = AppPrefix + "PlaylistManager";

	private static final String LOAD_ACTION = ActionPrefix + "action.LOAD";
	private static final String LOAD_FILENAME_EXTRA = ExtraPrefix + "extra.FILENAME";
	private static final String LOAD_MAX_AGE_MILLISECS_EXTRA = ExtraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXPAND_ACTION = ActionPrefix + "action.EXPAND";
	private static final String EXPAND_FILES_RES_ID_EXTRA = ExtraPrefix + "extra.FILES_RES_ID";
	private static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_TITLES_RES_ID_EXTRA = ExtraPrefix + "extra.TITLES_RES_ID";
	private static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_SAVE_AFTER_EXPANDING_EXTRA = ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String SAVE_ACTION = ActionPrefix + "action.SAVE";
	private static final String CANCEL_ACTION = ActionPrefix + "action.CANCEL";
	private static final String STATUS_EXTRA = ExtraPrefix + "extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = ExtraPrefix + "extra.PLAYLIST_ID";
	private static final String FILENAME_EXTRA = ExtraPrefix + "extra.FILENAME";

	private static final String STATUS_TAG = "STATUS";
	
	public static final String PLAYLIST_LOADED_BROADCAST = ActionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ActionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ActionPrefix + "broadcast.ERROR";
	
	/**
	 * Static, so it outlives the service instance that set it; the expand and save actions read
	 * it, and sendNewPlaylistBroadcast replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	public Audio199408_PlaylistManager() {
		super("Audio199408_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel reaches a job that is
			// still running in onHandleIntent instead of waiting behind it.
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// If the extra is missing, the limit is one day (86400000 ms); createLoadIntent
				// passes 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 86400000);

				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load and wins over the result, so a
					// playlist that did load is dropped if a cancel arrived meanwhile.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						sendNewPlaylistBroadcast(PLAYLIST_LOADED_BROADCAST, filename, p);
					} else {
						// A null result without a cancel carries whatever status loadPlaylist
						// left: NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the loader reported
						// failure.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field, so a change to currentPlaylist during
				// expansion does not affect this job.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist p = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesId = intent.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
					final int titlesId = intent.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
					final int descriptionsId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
					final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag set and a filename that is not empty; a null filename
					// passes this test but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean shouldSaveExpandedPlaylist = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// A cancel that arrived before any work started ends the job here, without
					// building an expander.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] sFILES = resources.getStringArray(filesId);
								final String[] sTITLES = resources.getStringArray(titlesId);
								final String[] sDESCRIPTIONS = resources.getStringArray(descriptionsId);
								final String[] sTRACK_TYPES = resources.getStringArray(trackTypesId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								// The four arrays are passed in files, titles, descriptions, track
								// types order, after the source playlist's metadata has been
								// copied onto the expander.
								p = expander.expand(sFILES, sTITLES, sDESCRIPTIONS, sTRACK_TYPES).build();
							}
						} else {
							p = null;
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, not the expanded result p.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (p != null) {
							// This broadcast has no filename extra, and it makes the expanded
							// playlist current, so a later SAVE action writes the expanded
							// version.
							sendNewPlaylistBroadcast(PLAYLIST_EXPANDED_BROADCAST, null, p);
						}
						// The save runs on the same worker thread after the expanded broadcast and
						// sends its own SAVED or error broadcast.
						if (shouldSaveExpandedPlaylist)
							savePlaylist(p, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age counts from when the request started,
				// not from when reading finished.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageMillisecs = now - playlistStore.timestamp;
					// Example: a timestamp 3600000 ms before now with the one-day limit gives
					// FRESH; a limit of 0 or less accepts any age; a timestamp later than now
					// gives a negative age and therefore STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						p = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all reach the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets a cancel request reach the loader that is saving, while
			// onDestroy leaves it alone because the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void sendNewPlaylistBroadcast(String bcast, String filename, Playlist playlist) {
		final Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(bcast);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast is sent, so a receiver that calls
		// getCurrentPlaylist gets the new playlist.
		currentPlaylist = playlist;
		if (filename != null)
			playlistBroadcast.putExtra(FILENAME_EXTRA, filename);
		playlistBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcaster.sendBroadcast(playlistBroadcast);
	}

	private void broadcastNotLoaded(String filename) {
		final Intent notLoadedBroadcast = new Intent();
		notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum name; receivers can turn it back with
		// PlaylistStatus.valueOf.
		notLoadedBroadcast.putExtra(STATUS_EXTRA, status.name());
		notLoadedBroadcast.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(notLoadedBroadcast);
	}

	private void broadcastSaved(String filename) {
		final Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(savedBroadcast);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ERROR_BROADCAST);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			errorBroadcast.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			errorBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(errorBroadcast);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The volatile field is updated for this instance, and the stored copy is for other
		// components that query through readStatus.
		status = newStatus;
		storeStatus(STATUS_TAG, newStatus);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because every setStatus
				// call happens inside onHandleIntent on the worker thread.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any intent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_TAG)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both checks use the stored status, so they reflect the last value written by any instance of
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio199408_PlaylistManager.class);
		intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		// Passing 0 switches off the age check, so a load started this way accepts a stored
		// playlist of any age.
		intent.putExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * All five broadcast names start with this prefix.
	 */
	public static String getActionPrefix() {
		return ActionPrefix;
	}
}
