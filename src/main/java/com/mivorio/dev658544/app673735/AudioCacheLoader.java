/*
 * Loads an audio cache map from a named file on the IntentService worker thread, publishes it
 * through AudioCacheService and reports the outcome as a local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. A cancel action is caught in onStartCommand on the main thread and
 * applied to the cancel handle of the running load. load receives that handle, and the handle is
 * checked again once load returns. onDestroy also cancels it.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
  /**
   * Handle for the load in progress. The worker creates a new one for each request, and the main
   * thread cancels it.
   */
  private CancelHandle task;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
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
    if (task != null)
    {
      task.cancel();
      task = null;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (action != null)
      {
        // Cancel is applied here because the worker runs intents one at a time, so a queued cancel
        // would only be seen after the load had ended.
        if (action.equals("com.mivorio.dev658544.app673735.AudioCacheLoader.action.CANCEL"))
        {
          if (task != null)
          {
            task.cancel();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null && "com.mivorio.dev658544.app673735.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
    {
      // Cancel was already applied in onStartCommand.
      return;
    }
    final String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
    if (filename != null && filename.length() > 0)
    {
      task = new SimpleCancelHandle();
      try
      {
        // A new map with the default capacity is filled from the file; its second constructor
        // argument is passed as null.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cache.load(this, filename, task);
        //Don't put the new cache in the map if the task was cancelled.
        if (!task.isCancelled())
        {
          AudioCacheService.putCacheMap(filename, cache);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
          {
            // Result broadcasts copy the request's extras, so receivers can match each result to
            // its request.
            broadcastIntent.putExtras(intent.getExtras());
          }
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.CANCELLED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
          {
            broadcastIntent.putExtras(intent.getExtras());
          }
          broadcastIntent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      catch (FileNotFoundException e)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
        {
          broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        // Any other IOException falls through to the ERROR broadcast below, as does a missing or
        // empty file name.
        e.printStackTrace();
      }
    }
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null)
    {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
