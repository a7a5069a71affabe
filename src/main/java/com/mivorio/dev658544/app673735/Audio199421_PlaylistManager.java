/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Each request is an Intent
 * whose action picks the branch in onHandleIntent, and results go out as local broadcasts carrying
 * the file name, the playlist id or the status name. The current playlist lives in a static field
 * that other classes reach through setPlaylist and getPlaylist. Each status change is kept in a
 * volatile field and also committed to SharedPreferences, so the static helpers can read it with
 * only a Context. Cancel requests are caught in onStartCommand on the main thread, where they set
 * volatile flags that the worker checks after loading or expanding.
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

public class Audio199421_PlaylistManager extends IntentService
{
  /**
   * SharedPreferences file that holds the last status under KEY_STATUS; getStatus reads it back
   * without needing a service instance.
   */
  private static final String STATUS_STORE_NAME = "com.mivorio.dev658544.app673735.Audio199421.PlaylistManager";
  private static final String ACTION_PREFIX = "com.mivorio.dev658544.app673735.Audio199421.PlaylistManager.";
  /**
   * Extras use a shorter prefix than actions, so senders and receivers must use these constants
   * rather than build extra keys from ACTION_PREFIX.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev658544.app673735.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String KEY_STATUS = "STATUS";

  /**
   * Static, so the playlist outlives this service instance; only a fresh load, a successful
   * expansion or setPlaylist replaces it.
   */
  private static Playlist playlist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * The volatile fields are written on the main thread (onStartCommand, onDestroy) and on the
   * worker thread (onHandleIntent), so each read sees the latest write.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Once a cancel request sets this, it stays true for the rest of this instance, so later load
   * and expand requests in the same instance report cancellation.
   */
  private volatile boolean cancelled;

  static void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
  }

  static Playlist getPlaylist()
  {
    return playlist;
  }

  public Audio199421_PlaylistManager()
  {
    super("Audio199421_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader that savePlaylist created is not marked cancelled, so stopping the
    // service does not cancel a save; the expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
      {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Handled here and not in onHandleIntent because the worker takes intents one at a time, so
      // a queued cancel would only run after the work it is meant to stop.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass still queues the cancel intent, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILE_NAME);
        // The default age limit is 86400000 ms (24 hours). A file stamped 25 hours ago has age
        // 90000000, which exceeds the limit, so loadPlaylist marks it STALE and returns null.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename))
        {
          Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading, whether it came from the service flag or from
          // the loader or expander, so a fully read file is still discarded and reported as
          // CANCELLED_LOADING.
          if (!cancelled)
          {
            if (playlistLoader == null || !playlistLoader.isCancelled())
            {
              if (playlistExpander == null || !playlistExpander.isCancelled())
              {
                // A null result means loadPlaylist found the file stale, missing, unreadable or
                // failed. The NOT_LOADED broadcast carries the status it left behind, so receivers
                // can tell these cases apart.
                if (pl != null)
                {
                  if (pl != null)
                  {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the LOADED broadcast goes out, so
                    // receivers that call getPlaylist see the new one.
                    playlist = pl;
                    bcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                  }
                }
                else
                {
                  Intent bcastIntent = new Intent();
                  bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  bcastIntent.putExtra(EXTRA_STATUS, status.name());
                  bcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                  broadcastManager.sendBroadcast(bcastIntent);
                }
                return;
              }
            }
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // A null or empty file name means nothing is read.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static playlist, so a concurrent setPlaylist cannot swap it
        // during expansion.
        Playlist pl = playlist;
        if (pl != null)
        {
          String playlistId = pl.id;

          // Each resource id defaults to 0 when its extra is missing.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILE_NAME);
          // Only an empty name turns saving off. A null name with the flag set still reaches
          // savePlaylist, which then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          // A cancel request received earlier stops expansion before any resource is read.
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
              // Kept in the field so onStartCommand and onDestroy can cancel it while expand runs.
              // The builder takes the id and name, and the other metadata is copied from the
              // current playlist.
              playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
              if (playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.description = pl.description;
                playlistExpander.author = pl.author;
                playlistExpander.imageUrl = pl.imageUrl;
                playlistExpander.category = pl.category;
                // expand receives four parallel arrays (file names, titles, descriptions and track
                // types), and build yields the new playlist.
                Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, trackTypes);
                expandedPlaylist = expander.build();
              }
            }
          }
          // Cancellation takes priority over a built result: an expansion cancelled partway is
          // reported as CANCELLED_EXPANDING, and the static playlist is left unchanged.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the snapshot taken before expansion, before the static
            // field is replaced.
            AudioService.onPlaylistExpanded(pl);
            if (expandedPlaylist != null)
            {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              playlist = expandedPlaylist;
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever the static playlist holds; a null playlist or a missing name ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILE_NAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns a playlist only when the loader finished without being cancelled or failing and the
   * file's timestamp is within maxAgeMillisecs; otherwise it returns null and records the reason
   * in status. A maxAgeMillisecs of 0 or less turns off the age check. While the check is on, a
   * timestamp in the future (a negative age) counts as stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist pl = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // now is taken before loading, so the time spent reading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // On cancellation or failure the status stays LOADING here, and the caller reports the
        // cancellation itself.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long age = now - playlistLoader.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            pl = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
          }
        }
      }
      catch (FileNotFoundException e)
      {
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
   * Replaces playlistLoader with a loader that wraps the given playlist. On success it broadcasts
   * SAVED with the file name; on bad input or an IOException it sets ERROR_SAVING and broadcasts
   * an error.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every status change is also persisted. It must happen before broadcastError, which copies the
   * current status into its broadcast.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus(KEY_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences store = getSharedPreferences(STATUS_STORE_NAME, 0);
    if (store != null)
    {
      SharedPreferences.Editor editor = store.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call from another component right afterwards
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving here.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences store = context.getSharedPreferences(STATUS_STORE_NAME, 0);
    if (store != null && store.contains(KEY_STATUS))
    {
      String statusName = store.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  private void broadcastSaved(final String filename)
  {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA_FILE_NAME, filename);
    broadcastManager.sendBroadcast(bcastIntent);
  }

  /**
   * The error broadcast always carries the current status name; the file name and playlist id are
   * added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent bcastIntent = new Intent();
    bcastIntent.setAction(BROADCAST_ERROR);
    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      bcastIntent.putExtra(EXTRA_FILE_NAME, filename);
    }
    if (playlistId != null)
    {
      bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(bcastIntent);
  }

  /**
   * Builds a load request with a max age of 0, which turns off the staleness check so any readable
   * file loads.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio199421_PlaylistManager.class);
    intent.putExtra(EXTRA_FILE_NAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
}
