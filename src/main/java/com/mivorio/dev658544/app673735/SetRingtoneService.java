package com.mivorio.dev658544.app673735;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset, a downloaded
 * file from the shared audio cache, or the remote file) to the shared Ringtones, Notifications or
 * Alarms folder as a MediaStore entry of that kind of sound and makes it the default through
 * RingtoneManager. A live stream has no file to copy and is refused. Answers with the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev658544.app673735.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && item.uri != null && item.type != null && !item.type.isLiveStream()) {
            try (InputStream in = open(item, folder)) {
                Uri uri = store(item, in, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: an asset from the playlist's folder, else a downloaded copy, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the shared folder of its kind of sound, under its own file name, as a
     * MediaStore entry of that kind; returns the entry. Before Android 10 the app writes the file
     * itself and names its path; from then on the MediaStore makes the file.
     */
    private Uri store(AudioItem item, InputStream in, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(uri);
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            file.getParentFile().mkdirs();
            resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getPath()),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        }
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
