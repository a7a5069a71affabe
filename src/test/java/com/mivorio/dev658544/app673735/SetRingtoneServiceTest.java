/*
 * Starts SetRingtoneService directly with a playlist item, its folder and a sound type, then
 * checks the broadcast it sends and what Robolectric's MediaStore and settings hold. setAs builds
 * the intent and clears the recorded broadcasts first, so actions() holds only the answer to that
 * one request. assertSetAs then reads the default sound's URI, checks its MediaStore entry and
 * returns the stored bytes. The main test runs three requests in order: an asset as ringtone, a
 * remote file fetched from StandInServer as notification sound, and a remote file already in the
 * audio cache as alarm.
 */
package com.mivorio.dev658544.app673735;

import static com.mivorio.dev658544.app673735.AudioCacheRulesTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * Setting a track as ringtone, notification or alarm sound, as a screen's setAsSound asks
 * SetRingtoneService to; Robolectric's MediaStore and settings play the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The shared prefix of the service's extra keys and broadcast actions.
     */
    private static final String EXTRA = "com.mivorio.dev658544.app673735.SetRingtoneService.";
    private final Host host = new Host();
    /**
     * Holds the broadcasts with these two actions as record gathers them; setAs clears it before
     * each request.
     */
    private final List<Intent> heard = record(host.app, "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
    /** Audio199365's tracks: two assets, a remote file, a live stream, a remote playlist. */
    private final Playlist playlist = new Playlist.PlaylistExpander(host.app).addTracks(host.app, R.array.Audio199365_track_files,
            R.array.Audio199365_track_titles, R.array.Audio199365_track_descriptions, R.array.Audio199365_track_types).build();

    private void setAs(int index, int type) {
        heard.clear();
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(EXTRA + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(EXTRA + "RINGTONE_TYPE", type);
        // The service must have finished when host.settle() returns, so that the checks see its
        // results.
        host.app.startService(intent);
        host.settle();
    }

    /**
     * The default sound of the type is a MediaStore entry of that kind in the folder, with the
     * track's bytes; returns those bytes.
     */
    private byte[] assertSetAs(int type, String folder, String fileName, String flag) throws IOException {
        // Exactly one RINGTONE_SET broadcast was sent, and no ERROR.
        assertEquals(Arrays.asList(EXTRA + "RINGTONE_SET"), actions());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentResolver resolver = host.app.getContentResolver();
        // RELATIVE_PATH is the standard folder with a trailing slash, for example Ringtones/ for
        // TYPE_RINGTONE, and the flag column, such as IS_RINGTONE, must read 1.
        try (Cursor entry = resolver.query(sound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(fileName, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(folder + "/", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flag)));
        }
        try (InputStream in = resolver.openInputStream(sound)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads one byte at a time until read() returns -1 at the end of the stream.
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void setsAnAssetARemoteFileAndACachedCopyAsRingtoneNotificationAndAlarm() throws IOException {
        // Clears the cache map, so the remote file in the second step has to be fetched from the
        // server.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        setAs(0, RingtoneManager.TYPE_RINGTONE);
        byte[] asset = assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_low.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        try (InputStream in = host.app.getAssets().open("tone_low.wav")) {
            // available() on the asset stream is taken as its full length, which the stored copy
            // must match.
            assertEquals(in.available(), asset.length);
        }

        // The server runs only for the remote fetch and is stopped in the finally block even if
        // the service fails.
        StandInServer server = StandInServer.start();
        try {
            setAs(2, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop();
        }
        byte[] remote = assertSetAs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Audio199365.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        // The fetched bytes begin with RIFF, as WAV files do, and the entry is named after the
        // screen, Audio199365.wav.
        assertEquals("RIFF", new String(remote, 0, 4, "US-ASCII"));

        // The cache map marks the remote URL as cached under downloaded.wav, and that file holds
        // four bytes the server would not send, so matching them shows the service copied the
        // cached file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String url = playlist.getUri(2);
        cache.setFileName(url, "downloaded.wav");
        cache.setCached(url, true);
        new File(cache.getDirectory()).mkdirs();
        byte[] downloaded = {'c', 'o', 'p', 'y'};
        try (FileOutputStream out = new FileOutputStream(cache.getFilePath(url))) {
            out.write(downloaded);
        }
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        setAs(2, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(downloaded, assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Audio199365.wav", MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void refusesALiveStream() {
        setAs(3, RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList(EXTRA + "ERROR"), actions());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
