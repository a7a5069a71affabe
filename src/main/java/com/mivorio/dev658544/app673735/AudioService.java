package com.mivorio.dev658544.app673735;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service, begun with what the playlist managers hand it: each loaded list is kept
 * here (by its id), so that a PLAY waiting for the list with that PLAYLIST_ID can play from it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The list a manager loaded last, or null. */
    static volatile Playlist loadedPlaylist;

    /** A manager loaded a saved list (on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A manager expanded the list with this id anew, so a loaded copy of it is out of date. The
     * managers pass the unexpanded source list: only its id counts, its empty track list is not
     * taken.
     */
    public static void onPlaylistExpanded(Playlist source) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(source)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
