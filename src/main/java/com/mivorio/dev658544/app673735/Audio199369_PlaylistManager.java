/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand handles CANCEL at once on the main
 * thread by flagging the shared loader and expander, while onHandleIntent dispatches LOAD, EXPAND
 * and SAVE. The loaded or expanded playlist lives in a static field shared across service
 * instances. Each status change is also written to private shared preferences, so the static query
 * helpers work even when no service instance exists. EXPAND and SAVE act on that static playlist,
 * so a LOAD or setCurrentPlaylist call must come first.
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
public class Audio199369_PlaylistManager extends IntentService
{
	  /**
	   * Static, so it outlives each service instance; it is replaced after a successful load or
	   * expand, before the matching broadcast goes out.
	   */
	  private static Playlist currentPlaylist = null;
	  /**
	   * Volatile because the main thread (onStartCommand, onDestroy) writes its state while the
	   * worker thread runs it; a new loader is assigned for each load and each save.
	   */
	  private volatile Playlist.PlaylistLoader loader = null;
	  private volatile Playlist.PlaylistExpander expander = null;
	  /**
	   * Set from the main thread by CANCEL and read by the worker after a load and before an
	   * expand.
	   */
	  private volatile boolean cancelled = false;
	    private LocalBroadcastManager broadcastManager;
	  /**
	   * In-memory copy of the status; setStatus keeps the preferences copy in step with it.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	  public Audio199369_PlaylistManager()
	  {
		    // Names the worker thread that runs onHandleIntent.
		    super("Audio199369_PlaylistManager");
	  }

	  static void setCurrentPlaylist(Playlist pl)
	  {
		    currentPlaylist = pl;
	  }

	  static Playlist getCurrentPlaylist()
	  {
		    return currentPlaylist;
	  }

	    @Override
	    public void onCreate()
	    {
		      super.onCreate();
		      // Created here so every broadcast helper has it; broadcasts go only to receivers in
		      // this process.
		      broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

	  @Override
	  public void onDestroy()
	  {
		    // While status is SAVING the loader is the one writing the file, so it is not marked
		    // cancelled; a pending or running load loader is cancelled by setting its state
		    // directly.
		    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		    {
			      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null && (expander.isRunning() || expander.isPending()))
		    {
			      expander.cancel();
		    }
		    super.onDestroy();
	  }

	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
		    // Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
		    // expander that the worker is still running; intent may be null on a restart.
		    if (intent != null)
		    {
			      final String action = intent.getAction();
			      if ("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.CANCEL".equals(action))
			      {
				        cancelled = true;
				        if (loader != null)
				        {
					          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				        }
				        if (expander != null)
				        {
					          expander.cancel();	
				        }
				        this.stopSelf();
			      }
		    }
		    // CANCEL intents are still queued here, and onHandleIntent then ignores them.
		    return super.onStartCommand(intent, flags, startId);
	  }

	  @Override
	  protected void onHandleIntent(Intent intent)
	  {
		    if (intent != null)
		    {
			      final String action = intent.getAction();
			      if ("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.LOAD".equals(action))
			      {
				        setStatus(PlaylistStatus.LOADING);
				        final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
				        // Without the extra the maximum age is 86400000 ms; createLoadIntent sends
				        // 0 instead, which turns the age check off.
				        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				        // A null or empty filename is reported as ERROR_LOADING without touching
				        // the loader.
				        if (filename == null || "".equals(filename))
				        {
					          setStatus(PlaylistStatus.ERROR_LOADING);
					          broadcastError(filename, null);
				        }
				        else
				        {
					          Playlist pl = loadPlaylist(filename, maxAgeMillis);
					          // Cancellation is checked only after loading returns, so a cancel
					          // from any of the three sources gives CANCELLED_LOADING even when a
					          // playlist was built.
					          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					          {
						            setStatus(PlaylistStatus.CANCELLED_LOADING);
						            broadcastError(filename, null);
					          }
					          else if (pl != null)
					          {
						            if (pl != null)
						            {
							              Intent returnIntent = new Intent();
							              returnIntent.setAction("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.broadcast.PLAYLIST_LOADED");
							              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						                // Stored before the broadcast so receivers can read it
						                // through getCurrentPlaylist.
						                currentPlaylist = pl;
							              returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
							              returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							              broadcastManager.sendBroadcast(returnIntent);
						            }
					          }
					          else
					          {
						            // Reached when loadPlaylist returned null; the STATUS extra
						            // carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						            // when the loader reported a failure without throwing.
						            Intent returnIntent = new Intent();
						            returnIntent.setAction("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						            returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
						            returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
						            broadcastManager.sendBroadcast(returnIntent);
					          }
				        }
			      }
			      else if ("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.EXPAND".equals(action))
			      {
				        setStatus(PlaylistStatus.EXPANDING);

				        // Expansion always starts from the shared playlist, not from anything in
				        // the intent.
				        Playlist pl = currentPlaylist;
				        if (pl != null)
				        {
					          String playlistId = pl.id;
					          Playlist expandedPl = null;

					          // A missing extra gives resource id 0, and getStringArray then
					          // throws Resources.NotFoundException, which this method does not
					          // catch.
					          int filesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILES_RES_ID", 0);
					          int titlesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TITLES_RES_ID", 0);
					          int descriptionsResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					          int trackTypesResId = intent.getIntExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					          final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME");
					          // Saving needs both the flag and a non-empty filename; a null
					          // filename passes this test, and savePlaylist then reports
					          // ERROR_SAVING.
					          boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					          // Checked before any resources are read, so an earlier CANCEL skips
					          // the expansion entirely.
					          if (cancelled)
					          {
						            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						            broadcastError(null, pl.id);
						            return;
					          }
					          else if (pl != null)
					          {
						            Resources res = getResources();
						            if (res != null)
						            {
							              // Kept in the field so a CANCEL arriving during expand
							              // can reach it.
							              expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							              if (expander != null)
							              {
								                String[] files = res.getStringArray(filesResId);
								                String[] titles = res.getStringArray(titlesResId);
								                String[] descriptions = res.getStringArray(descriptionsResId);
								                String[] trackTypes = res.getStringArray(trackTypesResId);
								                
								                // Metadata is copied from the current playlist; the
								                // track arrays come from resources.
								                expander.author = pl.author;
								                expander.description = pl.description;
								                expander.imageUrl = pl.imageUrl;
								                expander.category = pl.category;
								                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
							              }
						            }
					          }
					          // A cancelled expander wins over a built playlist, which is then
					          // discarded.
					          if (expander != null && expander.isCancelled())
					          {
						            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						            broadcastError(null, playlistId);
					          }
					          else if (expandedPl != null)
					          {
						            setStatus(PlaylistStatus.EXPANDED);
					    				    // AudioService is passed the playlist as it was before
					    				    // expansion; the expanded one is broadcast below.
					    				    AudioService.onPlaylistExpanded(pl);
						            if (expandedPl != null)
						            {
							              Intent returnIntent = new Intent();
							              returnIntent.setAction("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						                currentPlaylist = expandedPl;
							              returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							              broadcastManager.sendBroadcast(returnIntent);
						            }
						            // The save runs after the EXPANDED broadcast, so status then
						            // moves on through SAVING to SAVED or ERROR_SAVING.
						            if (save)
						            {
							              savePlaylist(expandedPl, filename);
						            }
					          }
					          else
					          {
						            setStatus(PlaylistStatus.ERROR_EXPANDING);
						            broadcastError(null, playlistId);
						            return;
					          }
				        }
				        else
				        {
					          // EXPAND with no current playlist reports an error without a
					          // filename or playlist id.
					          setStatus(PlaylistStatus.ERROR_EXPANDING);
					          broadcastError(null, null);
				        }
			      }
			      else if ("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.SAVE".equals(action))
			      {
				        setStatus(PlaylistStatus.SAVING);

				        // A null current playlist or a missing filename ends in ERROR_SAVING
				        // inside savePlaylist.
				        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME"));
			      }
			      else if ("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.CANCEL".equals(action))
			      {
				        // Cancellation is handled in onStartCommand.
			      }
		    }
	  }

	  /**
	   * Returns a playlist only if the load was neither cancelled nor failed and the data is
	   * fresh; otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	   * leaves it unchanged.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeMillis)
	  {
		    Playlist pl = null;

		    loader = new Playlist.PlaylistLoader();
		    if (loader != null)
		    {
			      try
			      {
				        // Time is taken before loading, so the age is measured from when the
				        // request started.
				        long currentMillis = System.currentTimeMillis();
				        loader.load(this, filename);
				        if (!loader.isCancelled() && !loader.hasFailed())
				        {
					          long ageMillis = currentMillis - loader.timestamp;
					          // With maxAgeMillis 86400000 and data written 90000000 ms ago, age
					          // exceeds the limit and the data is STALE. A timestamp in the
					          // future, giving a negative age, is also STALE. A limit of 0 or less
					          // skips the check.
					          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					          {
						            setStatus(PlaylistStatus.STALE);
					          }
					          else
					          {
						            pl = loader.toPlaylist(this);
						            setStatus(PlaylistStatus.FRESH);
			    				    // AudioService hears only about fresh playlists.
			    				    AudioService.onPlaylistLoaded(pl);
					          }
				        }
			      }
			      catch (FileNotFoundException e)
			      {
				        // Caught before IOException because FileNotFoundException is a subclass of
				        // it.
				        setStatus(PlaylistStatus.NOT_FOUND);
			      }
			      catch (IOException e)
			      {
				        e.printStackTrace();
				        setStatus(PlaylistStatus.ERROR_LOADING);
			      }
		    }
		    return pl;
	  }

	  /**
	   * Any path that does not finish the save (null playlist, null or empty filename,
	   * IOException) ends in ERROR_SAVING and an error broadcast.
	   */
	  private void savePlaylist(Playlist pl, String filename)
	  {
		    if (pl != null && filename != null && !"".equals(filename))
		    {
			      setStatus(PlaylistStatus.SAVING);
			      // Replaces the shared loader, so onDestroy sees this save loader with status
			      // SAVING and leaves it running.
			      loader = new Playlist.PlaylistLoader(pl);
			      if (loader == null)
			      {
				        return;
			      }
			      try
			      {
				        loader.save(this, filename);
				        setStatus(PlaylistStatus.SAVED);
				        broadcastSaved(filename);
				        // Skips the shared error tail below.
				        return;
			      }
			      catch (IOException e)
			      {
				        e.printStackTrace();
			      }
		    }
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
	  }

	  private void setStatus(PlaylistStatus newStatus)
	  {
		    // The field is updated first, so a broadcast helper called next reads the new status.
		    status = newStatus;
		    // Stash status in preferences, so it can be checked after the service has been destroyed
		    saveStatusToPrefs("STATUS", newStatus);
	  }

	  private void saveStatusToPrefs(String key, PlaylistStatus status)
	  {
		    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager", MODE_PRIVATE);
		    if (prefs != null)
		    {
			      SharedPreferences.Editor editor = prefs.edit();
			      if (editor != null)
			      {
				        editor.putString(key, status.name());
				        // commit writes synchronously on the worker thread, so the stored status
				        // is current when setStatus returns.
				        editor.commit();
			      }
		    }
	  }

	  /**
	   * Reads the stored status, falling back to UNKNOWN when nothing has been stored; a stored
	   * string that is not an enum name makes valueOf throw IllegalArgumentException.
	   */
	  static PlaylistStatus getStatus(ContextWrapper cw)
	  {
		    PlaylistStatus status = PlaylistStatus.UNKNOWN;

		    SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager", Context.MODE_PRIVATE);
		    if (prefs != null)
		    {
			      if (prefs.contains("STATUS"))
			      {
				        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			      }
		    }
		    return status;
	  }

	  static boolean isExpanding(ContextWrapper cw)
	  {
		    return (getStatus(cw) == PlaylistStatus.EXPANDING);
	  }

	  static boolean isLoadingOrExpanding(ContextWrapper cw)
	  {
		    PlaylistStatus status = getStatus(cw);
		    // Reads preferences once and compares that single value against both states.
		    return (status == PlaylistStatus.LOADING ||
				        status == PlaylistStatus.EXPANDING);
	  }

	  static boolean isSavingOrExpanding(ContextWrapper cw)
	  {
		    PlaylistStatus status = getStatus(cw);
		    return (status == PlaylistStatus.SAVING ||
				        status == PlaylistStatus.EXPANDING);
	  }

	  /**
	   * Maximum age 0 disables the staleness check, so any successfully read file is treated as
	   * fresh.
	   */
	  static Intent createLoadIntent(Context cw, String filename)
	  {
		    Intent intent = new Intent("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.action.LOAD", null, cw, Audio199369_PlaylistManager.class);
		    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		    intent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		    return intent;
	  }

	  private void broadcastSaved(String filename)
	  {
		    Intent returnIntent = new Intent();
		    returnIntent.setAction("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);
		    broadcastManager.sendBroadcast(returnIntent);
	  }

	  /**
	   * STATUS comes from the status field, so callers set the status before calling this;
	   * filename and playlist id are added only when non-null.
	   */
	  private void broadcastError(String filename, String playlistId)
	  {
		    Intent returnIntent = new Intent();
		    returnIntent.setAction("com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.broadcast.ERROR");
		    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.STATUS", status.name());
		    if (filename != null)
		    {
			      returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.FILENAME", filename);	
		    }
		    if (playlistId != null)
		    {
			      returnIntent.putExtra("com.mivorio.dev658544.app673735.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		    }
		    broadcastManager.sendBroadcast(returnIntent);
	  }

	  /**
	   * Matches the start of the action, broadcast and preferences names used here, but not the
	   * start of the extra keys.
	   */
	  public static String getPrefix()
	  {
		    return "com.mivorio.dev658544.app673735.Audio199369.PlaylistManager.";
	  }

}
