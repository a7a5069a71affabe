/*
 * Runs playlist work on the service's single worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Results go back to the
 * app as local broadcasts, while the playlist object itself is handed over through the static
 * currentPlaylist field rather than inside the Intent. Each step sets a volatile status field and
 * also writes it to private shared preferences, so the static readStatus helpers can report
 * progress from any context. A CANCEL intent is caught in onStartCommand on the main thread before
 * it is queued, and it sets flags that the worker checks after loading and after expanding.
 * Expansion reads currentPlaylist, so a successful LOAD or a call to setCurrentPlaylist must come
 * first.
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

public class Audio199366_PlaylistManager extends IntentService
{
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrored to shared preferences by setStatus, and sent as the STATUS extra by broadcastError
	 * and the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so once a CANCEL arrives it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Shared by the service and its callers, and holds the most recently loaded or expanded
     * playlist; EXPAND and SAVE both read from it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audio199366_PlaylistManager()
	{
		super("Audio199366_PlaylistManager");
	}

    @Override
	public void onCreate()
	{
		super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// Cleanly shutdown any running loader/expander tasks.
		// However don't cancel a Save operation. Let that continue in the background
		if( status != PlaylistStatus.SAVING ) {
			// A running save is spared by skipping the loader while SAVING, but an active expander
			// is still cancelled below.
			if( loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so cancelling works while the worker is busy; the intent still
		// goes to super and is queued, where onHandleIntent does nothing with it.
		if( intent != null && "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent == null ) {
			return;
		}

		final String action = intent.getAction();
		if( "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.LOAD".equals(action) ) {

			setStatus(PlaylistStatus.LOADING);

			// Get extra from intent.bundle
			String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours; createLoadIntent always sends 0, which
			// turns the age check off.
			long maxAge = intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// Ensure filename is present, otherwise bail
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

			// Checked after loading because a CANCEL can arrive while loadPlaylist is running on
			// this thread.
			if( cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Set the localPlaylist to the new loaded playlist
			if( loadedPlaylist != null ) {
                // Signal main thread that the localPlaylist was loaded
                if( loadedPlaylist != null ) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the loaded localPlaylist in a static property. Doing it
                    // this way avoids copying the entire content of the (large?) localPlaylist
                    // through Intent+Bundle no man's land
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
			else {
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if( "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.EXPAND".equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so a LOAD result replacing the static field cannot swap the source in
			// the middle of expansion.
			Playlist sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;

			if( sourcePlaylist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String sourcePlaylistId = sourcePlaylist.id;

			// Parse extras into local variables
			int filesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
			Resources resources = null;
			// Saving needs both the flag and a non-empty filename; a null filename passes this
			// test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
			boolean save = !"".equals(filename) &&
					intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// expand the source playlist
			if( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else {
				resources = getResources();
				if( resources != null ) {
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.name);
					if( expander != null ) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.category = sourcePlaylist.category;
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Was expansion cancelled? If so, bail out until next time.
			if( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			// Update the status and signal main thread
			if( expandedPlaylist != null ) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist here, while the broadcast and
				// currentPlaylist use the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
                // Signal main thread that the localPlaylist was expanded
                if( expandedPlaylist != null ) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Store the loaded localPlaylist in a static property. Doing it
                    // this way avoids copying the entire content of the (large?) localPlaylist
                    // through Intent+Bundle no man's land
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Runs after the EXPANDED broadcast, so receivers can act before the file is
                // written and get a separate SAVED or ERROR broadcast later.
                if( save ) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}

		}
		else if( "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.SAVE".equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds now; if it is null or the filename is missing,
			// savePlaylist broadcasts an error.
			savePlaylist(currentPlaylist, filename);
		}
		else if( "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.CANCEL".equals(action) ) {
		}
	}


	/**
	 * Returns a playlist only when loading succeeds and the file is new enough; otherwise it
	 * returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when
	 * the loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist newlocallyLoadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The current time is taken before loading, so the file's age is measured from
				// when the request began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if( loader.isCancelled() || loader.hasFailed() ) {
					// loader was cancelled or failed
				}
				else {
					// Was there a valid playlist file to load?
					long ageMillis = now - loader.timestamp;
					// With maxAge 86400000 and a file saved 30 hours ago, ageMillis is 108000000,
					// which exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					if( maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge) ) // negative means future time, probably invalid
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Ignore file age if maxAge <= 0
						newlocallyLoadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newlocallyLoadedPlaylist);
					}
				}
			}
			catch( FileNotFoundException ex ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException ex ) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newlocallyLoadedPlaylist;
	}

	/**
	 * Builds a fresh loader around the playlist and stores it in the loader field, which is why
	 * onDestroy leaves the loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist localPlaylist, String filename)
	{
		boolean success = false;
		if( localPlaylist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(localPlaylist);
			if( loader != null ) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a missing filename and an IOException alike, all reported as
		// ERROR_SAVING with the filename.
		if( !success ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the status flag and store it in the shared preferences
	 * @param newStatus the new status value
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		// commit writes synchronously, so a readStatus call right after setStatus returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager", MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			if( prefs.contains("STATUS") ) {
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

    static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// The status is read once and then compared, so both tests see the same stored value.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Builds a LOAD request aimed explicitly at this service, with the staleness check turned off.
     */
    static Intent createLoadIntent(Context contextProvider, String filename)
	{
        final Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.action.LOAD", null, contextProvider, Audio199366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Filename and playlist id are added only when they are not null, so receivers must expect
	 * either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null ) {
			broadcast.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Shared start of every action and broadcast name above, for callers that filter on it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev658544.app673735.Audio199366.PlaylistManager.";
	}
}
