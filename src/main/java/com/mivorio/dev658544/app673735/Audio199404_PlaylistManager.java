/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. LOAD reads a file into the static
 * current playlist, EXPAND builds a larger playlist from that one plus four string-array resources
 * and replaces it, and SAVE writes the current playlist to a file, so EXPAND and SAVE need a
 * playlist stored by an earlier LOAD or by setCurrentPlaylist. Each status change is also written
 * to shared preferences, where the static query helpers read it. A CANCEL intent is acted on at
 * once in onStartCommand, outside the queue, and the worker then reports the running job as
 * cancelled.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio199404_PlaylistManager extends IntentService {
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio199404_PlaylistManager() {
        super("Audio199404_PlaylistManager");
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev658544.app673735.Audio199404.PlaylistManager.";
    }

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into shared preferences by setStatus; onDestroy and broadcastError read this
	 * in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that a cancel or onDestroy on the main thread can reach the job running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared across requests and with other classes: LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING status is left alone, so a save still in progress is not cut short
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect even
		// while the worker is busy with another intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is 86400000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead, which turns the check off.
                final long maxAgeMilliSecs =
                		intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; for a null filename
                // the error broadcast carries no FILENAME extra.
                if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
	                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
	                // A cancel request during the load keeps the result from being reported as a success.
	                if (cancelled
	                		|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
	                		|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
	                	// This holds even when the load itself succeeded, and in that case the
	                	// current playlist is not replaced.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else {
		                if (loadedPlaylist != null) {
		                	if (loadedPlaylist != null) {
				    		    final Intent responseIntent = new Intent();
				    		    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    		    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

			                    // Stored before the broadcast is sent, so a receiver that reacts
			                    // by calling getCurrentPlaylist gets this playlist.
			                    Audio199404_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								// Makes the playlist available for use by other objects.
				    		    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
				    		    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				    		    broadcastManager.sendBroadcast(responseIntent);
		                	}
		                } else {
						    // The STATUS extra carries whatever status loadPlaylist left: STALE,
						    // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
						    // without throwing.
						    final Intent responseIntent = new Intent();
						    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
		                    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
						    broadcastManager.sendBroadcast(responseIntent);
		                }
	                }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the one held in the static member.
				final Playlist inputPlaylist = Audio199404_PlaylistManager.getCurrentPlaylist();
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
				// Kept aside so that the error broadcasts below can name the playlist being
				// expanded.
				final String originalPlaylistId = inputPlaylist.id;
            	
                Playlist expandedPlaylist = null;
                // All four ids must name string-array resources; the default 0 names none, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filenamesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrSourcesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a non-empty filename; a null filename with the
                // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) || (intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
 , false) == false)) ? false : true;
                // Taken as a snapshot so a cancel that arrives later is reported only once,
                // through the expander's own cancelled state.
                final boolean cancelledBeforeExpanding = cancelled;
                if (cancelledBeforeExpanding) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, inputPlaylist.id);
                } else if (inputPlaylist != null) {
	                final Resources resources = getResources();
	                if (resources != null) {
		                // A new expander is made for each request and stored in the field, so
		                // CANCEL and onDestroy can stop it.
		                playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
		                if (playlistExpander != null) {
		                	final String[] filenames = resources.getStringArray(filenamesResId);
		                	final String[] titles = resources.getStringArray(titlesResId);
		                	final String[] descrSources = resources.getStringArray(descrSourcesResId);
		                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                	// Pass on only the members of the playlist the expander needs.
		                	playlistExpander.description = inputPlaylist.description;
		                	playlistExpander.author = inputPlaylist.author;
		                	playlistExpander.imageUrl = inputPlaylist.imageUrl;
		                	playlistExpander.category = inputPlaylist.category;
		                	Playlist.PlaylistExpander modPlaylistExpander = playlistExpander.expand(filenames, titles, descrSources, trackTypes);
		                	expandedPlaylist = modPlaylistExpander.build();
		                }
	                }
                }

                // Cancellation is checked before success, so a playlist built by a cancelled
                // expander is never published or saved.
                if (cancelledBeforeExpanding) {
                	// Already reported as cancelled above.
                } else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);

                	// Clean up the tracks of the original playlist.
					AudioService.onPlaylistExpanded(inputPlaylist);

                	// Expose the expanded playlist to other application objects by a broadcast.
                    if (expandedPlaylist != null) {
                	    final Intent responseIntent = new Intent();
                	    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                	    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // Replaced only after AudioService has been given the original playlist,
	                    // and before the broadcast, so receivers read the expanded one.
	                    Audio199404_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	        		    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        		        broadcastManager.sendBroadcast(responseIntent);
                    }

                	// If the intent asks for it, save the expanded playlist under the given filename.
                	if (saveAfterExpanding) {
                    	// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after an
                    	// expand-and-save the stored status is not EXPANDED.
                    	savePlaylist(expandedPlaylist, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, originalPlaylistId);
                }
				}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // If no playlist has been stored, savePlaylist receives null and reports
                // ERROR_SAVING.
                final Playlist inputPlaylist = Audio199404_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
            	savePlaylist(inputPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Nothing to do here; the cancel is handled in onStartCommand.
            }
        }
    }
	
	/**
	 * Returns null unless the loader finished without being cancelled or failing and the data is
	 * fresh. For example, with a maximum age of 86400000 ms, data stamped 25 hours ago has an age
	 * of 90000000 ms, so it is STALE and null is returned. A timestamp in the future gives a
	 * negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
    	    	playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    		    	long playlistAge = now - playlistLoader.timestamp;
    	    		if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
    	    			setStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			playlist = playlistLoader.toPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    					// AudioService is told only about playlists that passed the age check.
    					AudioService.onPlaylistLoaded(playlist);
    	    		}
				}
			} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so this catch has to come
    			// before the general one.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast. The loader field is replaced by one that wraps the playlist, and the SAVING
	 * status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
            	setStatus(PlaylistStatus.SAVING);
            	playlistLoader = new Playlist.PlaylistLoader(playlist);
            	if (playlistLoader != null) {
		    		try {
		    			playlistLoader.save(this, filename);
		    			saved = true;
                    	setStatus(PlaylistStatus.SAVED);
                    	broadcastSaved(filename);
			    	} catch (IOException e) {
						e.printStackTrace();
			    	}
            	} else {
            		return;
            	}
			}
		}
		if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after it returns
	 * reads the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
	 * stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199404.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored status, which stays in preferences after the service itself
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio199404_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio199404_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio199404_PlaylistManager.getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Builds an explicit intent for this service; a maximum age of 0 means a saved playlist is
	 * loaded whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio199404_PlaylistManager.getActionPrefix() + "action.LOAD", null,
        		context, Audio199404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		0L); // 0 disables the max age check
        return intent;
	}

    private void broadcastSaved(String filename) {
	    final Intent responseIntent = new Intent();
	    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * The current status tells receivers which step failed or was cancelled; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	    final Intent responseIntent = new Intent();
	    responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
		    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
		    responseIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(responseIntent);
    }
}
