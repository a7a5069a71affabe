/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job is started by an intent built with the action and extra keys below, and its outcome is
 * reported to in-process receivers through LocalBroadcastManager. Loading reads a file through
 * Playlist.PlaylistLoader and keeps the result only if its timestamp is within a maximum age.
 * Expanding rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can be followed by a save. The current playlist is a static field,
 * and each step's status is written both to a volatile field and to shared preferences so static
 * helpers can read it from any context.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199371_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are the shared prefix plus a suffix, so getActionPrefix must stay
	 * a pure static method that static initializers can call.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME";	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS";
	
	private static final String preferencesName = "com.mivorio.dev658544.app673735.Audio199371.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing in this class clears it, so every later load or
	 * expand handled by the same service instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio199371_PlaylistManager() {
		super("Audio199371_PlaylistManager");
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

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, so a loader
		// that is writing a save is left alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}		
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches the job that is running instead of waiting behind it; super still queues the
		// intent, and onHandleIntent then does nothing with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 is 86,400,000 ms (one day) and fits in int
				// arithmetic; createLoadIntent sends 0 instead, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// Cancellation is checked after loading and takes priority, so a playlist that
					// did load is dropped when a cancel arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, fileName);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}						
					} else {
						// The status that loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING if the loader failed) is sent so receivers can tell why
						// there is no playlist.
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent2);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist oldPlaylist = playlist;
					String oldPlaylistId = playlist.id;
					// All four ids default to 0, and Resources.getStringArray throws for an id
					// that does not exist, so callers must supply each one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name still reads the flag, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// Kept in a field so a cancel in onStartCommand or onDestroy can stop
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// carry the old playlist's state over to the expanded one
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// This check catches a cancel that arrived during expand; the status guard
					// keeps a second error broadcast from following the one sent by the early
					// cancelled branch.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the old playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}						
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when the job runs, which may be null if
				// nothing has loaded yet.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Returns null for every outcome except a fresh load; the status set here records which
	 * outcome it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Time is taken before load, so the time spent reading does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// A cancelled or failed load sets no status, so it stays LOADING and null is
				// returned.
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					long fileTime = loader.timestamp;		
					long age = currentTime - fileTime;
					
					// With a one-day limit, a file stamped two hours ago has age 7,200,000 and is
					// FRESH; a timestamp in the future gives a negative age and is STALE unless
					// the limit is 0 or less.
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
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
	 * Only a successful save returns early; a null playlist, a missing name or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means onDestroy, which skips it while SAVING, sees this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// Stored in preferences so the static getStatus helpers can read it without a service
		// instance, including after this instance is gone.
		persistStatus("STATUS", value);
	}
	
	private void persistStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(preferencesName, 0);		
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {			
				editor.putString(name, value.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws if the stored string names no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);		
		
		if (preferences != null) {			
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored status, so a status written by an earlier service instance counts until the
	 * next setStatus replaces it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio199371_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always includes the current status name so receivers can tell which stage failed; file name
	 * and playlist id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
	
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app673735.Audio199371.PlaylistManager.";
	}	
}
