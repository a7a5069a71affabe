/*
 * Keeps an in-memory download cache for the currently selected cache name. It drives separate
 * downloader, loader, saver and updater services by intent and reacts to their local broadcasts
 * through four inner receivers. Start intents and bound callers both reach the same methods
 * (startDownload, selectCache, deleteCachedFile, save and load), and these change the current
 * AudioCacheMap. Every status change of that map passes through mapCallback, which stamps
 * lastChangeTime and rebroadcasts it. The activeDownloads counter keeps the service in the
 * foreground while downloads run; at zero the cache is saved if changed and foreground stops. Save
 * and load requests are matched to their outcome broadcasts by savingFileName and loadingFileName.
 */
package com.mivorio.dev658544.app673735;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

    /*
     * This class is the central broker for the audio caching system. It decouples the FileDownloader,
     * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater operations from any UI or playback service.
     *
     * There can be multiple separate audio caches, each identified by a filename.
     * Only one cache is in use at any one time and the other caches are serialized to disk (asynchronously).
     * When a different cache is selected, its serialized cache file is loaded into memory (if present on disk).
     * If no cache file exists, then one is created in memory.
     * When the service is destroyed, the current cache is also saved to disk (if changed since last save).
     *
     * The caches map cache 'keys' (audio URLs) to meta-data on the current download status and
     * the path to the cached file on disk.
     */

    private String currentFileName = "";
    /**
     * Name of the cache file whose save is running, or empty when none runs. startSaver skips a
     * second save of the same name, and AudioCacheSaverReceiver acts only on broadcasts carrying
     * this name and then clears it. It is null until onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the cache file the loader is reading for a plain load. Merge loads from loadAndMerge
     * never set it, so CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for merges do not match it.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save ends. Each saver outcome starts it and then clears
     * it, and startLoader clears it when it starts the same name directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Time of the last SAVED broadcast that matched savingFileName. Cancelled or failed saves
     * leave it unchanged, so the cache stays dirty.
     */
    private long lastSaveTime;
    /**
     * Stamped by mapCallback on every status change and after each load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Number of foreground shares taken by startDownloadForeground and not yet released. Every
     * release clamps it at zero before stopping foreground.
     */
    private int activeDownloads;

    /**
     * Attached to every AudioCacheMap this service creates or adopts. It turns the map's file
     * deletion results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The error text is the formatted string resource with the path filled in, and
                // FILE carries the key.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the object is constructed. The status listener is attached in onCreate, after all
     * field initializers, including mapCallback, have run.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Static, so it is shared by every instance and outlives onDestroy. putCacheMap creates it
     * lazily as a ConcurrentHashMap keyed by cache file name. startSaver registers a map here and
     * then hands the saver only the name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When non-null, mapCallback forwards each status change to it after sending the broadcast.
     */
    private CacheRequest.Listener statusListener;
    /**
     * Keys with a launched or running download. It is set back to null whenever it empties, so
     * every reader goes through isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private, since all events this service sends or receives go through this in-process
     * broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Single builder reused for the foreground notification and for each progress update, so
     * callers reset its content text before building.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Creates the notification channel, makes sure the current map exists and reports to
     * mapCallback, and registers the four receivers. Each receiver is created only while its field
     * is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The id must match the one given to the builder
        // in getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map built by the field initializer only if it is null or the shared EMPTY
        // instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Without this, status changes would not stamp lastChangeTime, so saveIfChanged would
        // never see the cache as dirty.
        cacheMap.statusListener = mapCallback;

        if (downloaderReceiver == null) {
            // Each action that FileDownloaderReceiver tests must be listed here, or its broadcasts
            // never arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev658544.app673735.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev658544.app673735.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev658544.app673735.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name means the first startSaver call is never treated as
                // a duplicate of a null name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Like savingFileName, the loader name starts empty so the first startLoader call
                // always proceeds.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime. Otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // startLoader ignores an empty name and a name that is already loading.
            this.startLoader(filename);

        } else if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is carried to the downloader and sent back when the
            // download completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT");
            this.startDownload(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev658544.app673735.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
            this.deleteCachedFile(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call takes one foreground share. Repeated startForeground calls with the same id only
     * update the notification, and the counter records how many releases must happen before
     * stopForeground.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache under currentFileName only when it has changed since the last
     * confirmed save. It runs when the last active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        long now = System.currentTimeMillis();
        boolean isDirty = this.hasUnsavedChanges();
        if (isDirty) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name without checking whether it has changed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips a null or empty name, a null map, or a name that is already being saved. A different
     * name replaces savingFileName, so outcome broadcasts for the earlier save no longer match and
     * are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The map must be in the static registry before the service starts, since the
                    // intent carries only the filename.
                    this.putCacheMap(filename, cacheMap);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
                    savingFileName = filename;
                    // ContextCompat starts a foreground service on API 26 and later and a plain
                    // service below that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Records loadingFileName so the loader's outcome broadcasts can be matched. If the same name
     * was queued as the pending load, the queue is cleared because it is now being served.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then combines that file's map with the current cache and deletes
     * the file. Names marked not found in preferences and the current name are skipped. The
     * filename must be non-null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Registers the map under the filename, or removes the entry when the map is null. A null or
     * empty filename does nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps != null) {
                    result = cacheMaps.get(filename);
                }
            }
        }
        return result;
    }

    /**
     * Re-registers the outgoing map under its own name before saving it, so the registry keeps its
     * latest state after the switch.
     */
    private void saveCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Makes filename the current cache. If the registry has no map for it, a fresh empty map is
     * registered and a load starts. The LOADED broadcast later calls this again with immediate
     * set, which merges the placeholder into whatever map the registry then holds under that name.
     * If a map exists, listeners are moved onto it first. currentFileName is updated in both
     * branches.
     */
    private void switchCache(String filename, boolean immediate) {
        AudioCacheMap loaded = getCacheMap(filename);
        if (loaded == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = mapCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            if (loaded != null) {
                loaded.deleteListener = deleteListener;
                loaded.statusListener = mapCallback;
                if (immediate) {
                    if (cacheMap != null) {
                        if (loaded != cacheMap) {
                            // Skipped when the registry map already is the current one, so a map
                            // is never merged into itself.
                            loaded.mergeFrom(cacheMap);
                        }
                    }
                }
                this.cacheMap = loaded;
            }
        }
        this.currentFileName = filename;
    }

    /**
     * Does nothing for the current name. With a named current cache, that cache is saved and the
     * switch is non-immediate, so the outgoing entries are not merged. With no current name yet,
     * the switch is immediate, so entries gathered under no name merge into the selected map if
     * the registry has it. A null map skips both checks and switches non-immediately. The filename
     * must be non-null.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                } else {
                    this.switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * The comparison is strict. For example, a change stamped at 5000 and a save stamped at 5000
     * count as saved, while a change at 5001 makes the cache dirty.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Capacity passed to every new AudioCacheMap this service builds.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the set on first use. Adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and while no set exists.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts a download without overwrite or autoplay. It returns the same result as
     * startDownload.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built once on channel "audio_cache" as an ongoing notification that alerts only once.
     * Callers set content text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when its cached file exists and overwrite is
     * off, or when a downloader was started. It returns false for a null or empty key, a null map,
     * or no network. Every call for a key that is not pending first takes a foreground share, and
     * the share is given back at the end if nothing became pending.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A repeat request for a pending key takes no share and starts no second downloader.
        if (isPendingDownload(key)) {
            result = true;
        } else {
            NotificationCompat.Builder builder = getNotificationBuilder();
            // Clears the file name shown by earlier progress updates.
            builder.setContentText("");
            startDownloadForeground(builder.build());
            if (cacheMap != null && key != null && key.length() > 0) {
                if (!overwrite) {
                    if (cacheMap.isCached(key)) {
                        String path = cacheMap.getFilePath(key);
                        // If the cached flag is set but the file has gone, the request falls
                        // through and downloads again.
                        if (new File(path).exists()) {
                            result = true;
                            // Setting the status fires mapCallback, which stamps lastChangeTime
                            // and broadcasts the change.
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            // Broadcast FileAlreadyInCache event
                            broadcastAlreadyCached(key, path);
                        }
                    }
                }
                if (!result) {
                    // With no network the result stays false and the item status is not changed.
                    if (NetworkState.isAvailable()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                        // Launch downloader:
                        new File(cacheMap.getDirectory()).mkdirs();

                        // The new file name is stored before getFilePath is called, so TO_PATH
                        // points at the new name.
                        String filename = cacheMap.createFileName(key);
                        cacheMap.setFileName(key, filename);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.TO_PATH", cacheMap.getFilePath(key));
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", autoplay);
                        // Tags the job with the cache that is current now. The receiver compares
                        // this tag later to decide whether to update the current map or hand the
                        // job to AudioCacheUpdater.
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.mivorio.dev658544.app673735.extra.OVERWRITE", false);
                        // Sent to the downloader as the list of unacceptable MIME types.
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev658544.app673735.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);

                        result = true;

                        // The key is added after the downloader starts, so the check below finds
                        // it pending and the share stays taken.
                        addPendingDownload(key);
                    }
                }
            }
            // Nothing was launched, so no terminal result will give back this share.
            if (!isPendingDownload(key)) {
                // Balances the share taken above. For example, activeDownloads 1 becomes 0, so a
                // dirty cache is saved and stopForeground(true) removes the notification.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and sends CANCEL to the downloader with the key and
     * current cache name. The item status and the foreground share change later, when the
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState curState = cacheMap.getStatus(key);
                if (curState == CacheItem.CacheState.QUEUED || curState == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev658544.app673735.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the current map marks the key cached, even if its path is empty. The
     * network must be available, or it returns false. An existing file is deleted asynchronously
     * and its outcome is broadcast from the callback. A file already missing just clears the flag
     * and sets READY without a broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkState.isAvailable()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // The cached flag and READY status change only after a
                                        // successful delete. A failure leaves the item marked
                                        // cached and broadcasts an error.
                                        if (result) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                            // broadcast delete success
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                // Deletion runs through FileDeleter, so this method returns before
                                // the file is gone.
                                deleter.execute(path);
                            } else {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Handles the downloader's broadcasts. Each action branch updates the current map only when
     * the job belongs to the current cache or the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME");
            // Compares the job's tag with the cache that is current now. For example, if a
            // download starts under "a" and "b" is then selected, sameCache is false. DOWNLOADED
            // then updates the current map only if "b" contains the key, and it passes the job to
            // AudioCacheUpdater either way.
            boolean sameCache = (cacheName != null && cacheName.equals(currentFileName));

            if ("com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameCache || cacheMap.contains(key)) {
                        // if sameCache, it may have just been added - and thus not known yet (but should be)
                        String toPath = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // Marks the key pending even when the download was not started by
                        // startDownload. The set ignores a repeat add.
                        addPendingDownload(key);

                        // Broadcast Downloading event:
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev658544.app673735.extra.TO_PATH", toPath);
                        // Echoes the key and target path for listeners to the AudioCache
                        // DOWNLOADING event.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev658544.app673735.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String path;
                    if (sameCache || cacheMap.contains(key)) {
                        // If same cache, it may have just been added - and thus not known yet (but should be)
                        path = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.TO_PATH");
                        // The cached flag is set before the status, so listeners called on
                        // DOWNLOADED already see the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false)) {
                            // Launch play attempt:
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the rest of the
                                    // handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is no longer available
                                }
                            }
                        }
                        // Computed before the key is removed below, because afterwards
                        // isPendingDownload would return false.
                        boolean foreground = sameCache || isPendingDownload(key);

                        if (isPendingDownload(key)) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast Downloaded event:
                        broadcastDownloaded(key, path);

                        // Releases the share for this download. When it was the last one, the
                        // cache is saved if dirty and foreground stops.
                        if (foreground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A job tagged with another cache is passed to AudioCacheUpdater with its
                    // original extras plus KEY and PATH. If the current map also held a pending
                    // key, its share was already released above, so the updater's SAVED broadcast
                    // finds it no longer pending and releases nothing again.
                    if (!sameCache) {
                        // Hand the job off to AudioCacheUpdater, to update in the correct AudioCache later:
                        String cacheFileName = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME");
                        String mediaUri = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                        path = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (mediaUri != null && !mediaUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent saveIntent = new Intent("com.mivorio.dev658544.app673735.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    saveIntent.putExtras(intent.getExtras());
                                    saveIntent.putExtra("com.mivorio.dev658544.app673735.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    saveIntent.putExtra("com.mivorio.dev658544.app673735.extra.KEY", mediaUri);
                                    saveIntent.putExtra("com.mivorio.dev658544.app673735.extra.PATH", path);
                                    // Started as a foreground service through ContextCompat, like
                                    // the saver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev658544.app673735.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameCache || cacheMap.contains(key)) {
                        // Missing byte counts default to 0. Both counts are narrowed to int for
                        // the progress bar.
                        long downloadedBytes = intent.getLongExtra("com.mivorio.dev658544.app673735.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev658544.app673735.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the text after the last slash, or after the last backslash if
                            // there is no slash. For example, "/x/cache/a.mp3" gives "a.mp3", and
                            // a path with neither separator is used whole.
                            int loc = path.lastIndexOf('/');
                            if (loc < 0) {
                                loc = path.lastIndexOf('\\');
                            }
                            filename = (loc < 0) ? path : path.substring(loc + 1);
                        }
                        Notification notification;
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(filename);
                        builder.setProgress((int) totalBytes, (int) downloadedBytes, false);
                        notification = builder.build();
                        // Uses the same id as the foreground notification, so this replaces its
                        // content rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev658544.app673735.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        // The share is released only for jobs of the current cache or keys still
                        // pending. The status change above happens either way.
                        if (sameCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev658544.app673735.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded in FILE, and otherwise a generic error
                        // with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast Error event:
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev658544.app673735.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Broadcast Error event:
                            broadcastError();
                        }
                        // Same release as for CANCELLED: the key leaves the pending set and one
                        // foreground share is returned.
                        if (sameCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string once onDestroy has nulled the map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * True when the current map has an entry for the key, whether or not its file is cached.
     */
    public final boolean isTracked(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    /**
     * Passes the flag straight to the map's setCached.
     */
    public final void setProtected(String key, boolean protect) {
        if (cacheMap != null) {
            cacheMap.setCached(key, protect);
        }
    }

    /**
     * Delegates to the map's setProgress with the given byte count.
     */
    public final void setProgress2(String key, int totalBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, totalBytes);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sets progress and status in one map call. It does nothing when there is no map.
     */
    public final void setProgressStatus(String key, int totalBytes, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, totalBytes, status);
        }
    }

    /**
     * Returns an empty string when there is no map, and otherwise whatever path the map returns.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * Returns the map's partial path for the key, or an empty string when there is no map.
     */
    public final String getPartialPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPartialPath(key);
        }
        return result;
    }

    /**
     * Handles saver outcomes only for the save tracked by savingFileName, and ignores broadcasts
     * for a save that was replaced. Each matched outcome clears savingFileName and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Only a confirmed save moves lastSaveTime. A change stamped during the
                        // save is still newer, so the cache stays dirty.
                        lastSaveTime = System.currentTimeMillis();
                        final Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        savingFileName = "";
                        // The queued load starts only after this save's outcome arrives, so it
                        // reads the file after the write ends.
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // Broadcast Error event:
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. LOADED either merges a file into the current cache
     * (MERGE_AND_DELETE) or adopts the loaded map when its name is still current. Errors for merge
     * loads are not reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Are we merging?
                    boolean didMerge = false;
                    // Merge branch: the loaded map absorbs the current one and then takes the
                    // current cache's place.
                    if (intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // Looked up under the loaded file's name. If it is missing,
                                // nothing is merged and no broadcast is sent.
                                AudioCacheMap focusCache = getCacheMap(filename);
                                if (focusCache != null) {
                                    // We need the merge from into 'focusCache'
                                    // instead of the current cache (specified by default).
                                    // To do this we reset the 'cacheMap' variable:
                                    if (focusCache != null) {
                                        focusCache.deleteListener = deleteListener;
                                        focusCache.statusListener = mapCallback;
                                        // The current entries go into the loaded map, which then
                                        // becomes current and is registered under the current
                                        // cache name. That name now owns the combined entries.
                                        if (focusCache != cacheMap) {
                                            if (cacheMap != null) {
                                                focusCache.mergeFrom(cacheMap);
                                            }
                                        }
                                        cacheMap = focusCache;
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // Delete the merged cache file (fire and forget):
                                    File f = getFileStreamPath(filename);
                                    final String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                            }
                                        });
                                        deleter.execute(path);
                                    }
                                    // Mark the filename as deleted:
                                    markNotFound(AudioCacheService.this, filename);
                                    putCacheMap(filename, null);
                                    didMerge = true;
                                }
                            }
                        }
                    } else {
                        // A plain load is applied only if its file is still the current cache. A
                        // load for a cache the user has since left is ignored.
                        if (filename.equals(currentFileName)) {
                            // The immediate switch merges the placeholder map that switchCache
                            // registered, and any changes collected in it, into the loaded map.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Stamping a change makes the adopted map count as dirty, so the next
                            // saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                    if (didMerge) {
                        // send "reset" broadcast:
                        lastChangeTime = System.currentTimeMillis();
                        // Sent for merges under the merged file's name, so listeners can reread
                        // the cache.
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, a missing file is recorded so later merges skip it. For a plain
                // load, an error is broadcast only if the name matches loadingFileName. The
                // placeholder map created by switchCache then stays current.
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                // Ignore the error if merging and the file was only "not found"
                boolean merge = intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge load are ignored. A plain load reports an error only if
                // its name matches loadingFileName.
                String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
                // Ignore the error if merging
                boolean merge = intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            // Broadcast Error event:
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of jobs handed to AudioCacheUpdater by the DOWNLOADED branch for other
     * caches. A foreground share is released only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.PATH");

                    // Launch play attempt (if requested)
                    if (intent.getBooleanExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY", false)) {
                        // Launch play attempt:
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev658544.app673735.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending key also leaves the
                    // set and returns its share.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Cancellation and errors from the updater broadcast nothing here. They only
                    // return the share of a still-pending key.
                    if (isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev658544.app673735.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The system creates the service through this no-argument constructor, which runs the field
     * initializers, including the first cacheMap.
     */
    public AudioCacheService() {
        super();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel.
        return new ServiceBinder<>(this);
    }

    /**
     * Unregisters every receiver first, then saves if changed, then detaches listeners and drops
     * the map. The saver is still started, but its outcome broadcast is no longer received here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here keeps the save started below from being skipped as a
            // duplicate of one still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if necessary
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this the getters fall back to their defaults, such as an empty path and
        // CacheItem.empty().
        cacheMap = null;

        super.onDestroy();
    }

    // Records the change time and broadcasts every status change of the current cache
    private CacheRequest.Listener mapCallback = new CacheRequest.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Any status change, including QUEUED or DOWNLOADING, marks the cache dirty for
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum constant name in STATUS, and the key in FILE.
            intent.putExtra("com.mivorio.dev658544.app673735.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev658544.app673735.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Only defers to the superclass. Nothing is trimmed from the cache.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores a flag named "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for names that were never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sends the AudioCache DOWNLOADED event with the key in FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyCached(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted and after a merge, carrying the file name.
     */
    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a matched save or load is cancelled, carrying the file name.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the map's delete listener and the deleteCachedFile callback.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, unlike broadcastErrorMessage, which also sends
     * ERROR_MESSAGE and puts the key in FILE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658544.app673735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev658544.app673735.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
