/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage through local broadcasts. onHandleIntent reads the request's extras and calls
 * handleDownloadFile. That method resolves the target file, holds a Wi-Fi lock and passes a
 * ProgressListener to DownloadUtils. Cancel intents are matched in onStartCommand on the main
 * thread, so they can arrive while a download is running. They set volatile flags that the
 * listener reads on each progress callback. Each broadcast copies the request's extras, so
 * receivers can tell which request it belongs to.
 */
package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  public static final String ACTION_CANCEL =
      "com.mivorio.dev658544.app673735.FileDownloader.action.CANCEL";
  public static final String BROADCAST_DOWNLOADING =
      "com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED =
      "com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_ERROR =
      "com.mivorio.dev658544.app673735.FileDownloader.broadcast.ERROR";
  public static final String BROADCAST_CANCELLED =
      "com.mivorio.dev658544.app673735.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_PROGRESS =
      "com.mivorio.dev658544.app673735.FileDownloader.broadcast.PROGRESS";

  private static final String EXTRA_FROM_URI =
      "com.mivorio.dev658544.app673735.extra.FROM_URI";
  private static final String EXTRA_TO_PATH =
      "com.mivorio.dev658544.app673735.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER =
      "com.mivorio.dev658544.app673735.extra.ACCEPT_HEADER";
  private static final String EXTRA_OVERWRITE =
      "com.mivorio.dev658544.app673735.extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.mivorio.dev658544.app673735.extra.UNACCEPTABLE_MIME_TYPES";

  private static final String EXTRA_TIMESTAMP =
      "com.mivorio.dev658544.app673735.extra.TIMESTAMP";

  private static final String EXTRA_ERROR_MESSAGE =
      "com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE";
  private static final String EXTRA_PROGRESS_BYTES =
        "com.mivorio.dev658544.app673735.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES =
      "com.mivorio.dev658544.app673735.extra.TOTAL_BYTES";

  /**
   * Replaced for each download; volatile because the main thread sets its cancel flag while the
   * worker thread reads it.
   */
  volatile ProgressListener progressListener;
  LocalBroadcastManager localBroadcastManager;
  /**
   * These three describe the download now running: the worker thread writes them and cancel
   * handling on the main thread reads them.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  private volatile boolean cancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Sets both flags, so the next progress callback of a running download reports cancellation to
    // DownloadUtils.
    cancelled = true;
    if (progressListener != null)
      progressListener.cancelled = true;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        switch (action) {
          case ACTION_CANCEL:
            final String fromUri =
              intent.getStringExtra(EXTRA_FROM_URI);
            final long timestamp =
              intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // Verify that the intent corresponds to the download
            boolean idMatches = (timestamp == 0 || this.timestamp == 0) || timestamp >= this.timestamp;
            // A null URI cancels unconditionally and an empty URI never matches. The cancel
            // broadcast names the running download's URI.
            if (fromUri == null ||
              (fromUri.length()>0 && fromUri.equals(this.fromUri) && idMatches)
            ) {
              handleCancel(this.fromUri, intent);
            }
            break;
        }
      }
    }

    // Cancel intents are queued as well and then ignored by onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) return; // done in onStartCommand
    // Each request starts uncancelled and records its URI and timestamp, so later cancel intents
    // can be matched against it.
    cancelled = false;
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

    final String toPath =
        intent.getStringExtra(EXTRA_TO_PATH);
    final String acceptHeader =
        intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    final boolean overwrite =
        intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri != null && toPath != null) {
      File file = handleDownloadFile(
            fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // The cancel flag wins over a returned file, and handleCancel has already broadcast the
      // cancel. A null file means an error was already broadcast.
      if (!cancelled && file != null) {
        broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
      }
    } else {
      // A missing URI or path is reported as an error and no download starts.
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  private void handleCancel(String fromUri, Intent requestIntent) {
    cancelled = true;
    if (progressListener != null)
      progressListener.cancelled = true;
    broadcastCancelled(fromUri, requestIntent);
  }

  private File handleDownloadFile(String fromUri, String toPath, String acceptHeader,
                                  Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
    if (fromUri == null || toPath == null) {
      return null;
    }

    File toFile = new File(toPath);

    // For a directory the file name is guessed from the URI. If no name comes back, the
    // IllegalArgumentException is not caught in this method.
    if (toFile.isDirectory()) {
      String filename =
          URLUtil.guessFileName(fromUri, null, null);
      if (filename != null) {
        toFile = new File(toFile, filename);
      } else {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
    }

    // With overwrite off, an existing file is returned without downloading, and onHandleIntent
    // then broadcasts it as downloaded.
    if (!overwrite && toFile.exists()) {
      return toFile;
    }

    WifiManager wifiManager =
        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock =
        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    try {
      if (wifiLock != null) {
        // Without reference counting, one release frees the lock however often it was acquired.
        wifiLock.setReferenceCounted(false);
        try {
          // A failed acquire is only logged, and the download goes ahead without the lock.
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      broadcastDownloading(fromUri, toFile.getAbsolutePath(), requestIntent);

      // The listener gets its own copy of the request intent, so progress broadcasts carry the
      // same extras.
      progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
      DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

      // The file is returned even after a cancel, because onHandleIntent checks the cancelled flag
      // before it reports success.
      return toFile;

    } catch (IOException e) {
      e.printStackTrace();
      // The error is broadcast here and null is returned, so no success broadcast follows.
      broadcastError(fromUri, e.getMessage(), requestIntent);
    } finally {
      // The lock is released on every exit from the try block, including exceptions other than
      // IOException.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return null;
  }

  private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Request extras go in first, so the URI and path put next replace any extras of the same
    // name.
    if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(String fromUri, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Here extras are also skipped when the request carries none.
    if (requestIntent != null && requestIntent.getExtras() != null) intent.putExtras(requestIntent.getExtras());
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String msg, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Turns DownloadUtils callbacks into progress broadcasts and passes cancellation back through
   * the return value of onProgress.
   */
  final class ProgressListener implements DownloadUtils.Listener {
    private String fromUri;
    volatile boolean cancelled;
    private Intent requestIntent;
    private long totalBytes;

    ProgressListener(String fromUri, Intent requestIntent) {
      this.fromUri = fromUri;
      this.requestIntent = requestIntent;
    }

    // Report progress every 5% of the total, but at least 2 MiB apart
    @Override
    public int getProgressInterval() {
      // For 104,857,600 total bytes, 5% is 5,242,880. For 10,485,760 bytes, 5% is 524,288, so the
      // 2,097,152 floor applies. A zero or unknown total also gives the floor.
      return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
    }

    @Override
    public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public boolean onProgress(long progressBytes) {
      // The service-wide flag is copied in, so a cancel recorded while no listener existed, or set
      // by onDestroy, still reaches this download.
      if (FileDownloader.this.cancelled) cancelled = true;
      if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
      // Once cancelled, no further progress is broadcast, and the true result is how DownloadUtils
      // learns of the cancel.
      return cancelled;
    }
  }

  private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
    localBroadcastManager.sendBroadcast(intent);
  }
}
