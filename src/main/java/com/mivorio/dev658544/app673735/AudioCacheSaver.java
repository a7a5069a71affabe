package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under extra.FILENAME to the app's file of
 * that name, and reports SAVED, CANCELLED (the service went away mid-save) or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
    /** The running job's handle, cancelled when the service goes. */
    volatile CancelHandle task;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Started with startForegroundService, so every start puts the service in the foreground at
     * once, on the cache's notification channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev658544.app673735.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        task = new SimpleCancelHandle();
        Intent broadcastIntent = new Intent("com.mivorio.dev658544.app673735.AudioCacheSaver.broadcast."
                + (cacheMap == null ? "ERROR" : save(cacheMap, filename)));
        broadcastIntent.putExtra("com.mivorio.dev658544.app673735.extra.FILENAME", filename);
        send(broadcastIntent);
    }

    /** Saves the map under the name with the running job's handle: SAVED, CANCELLED or ERROR. */
    final String save(AudioCacheMap cacheMap, String filename) {
        try {
            cacheMap.save(this, filename, task);
            return task.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    final void send(Intent broadcastIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
