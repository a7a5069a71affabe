package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A screen's tracks with a play cursor, a play order and a repeat mode. A screen builds it from
 * its four parallel string-arrays with a PlaylistExpander; when a track is a remote playlist, the
 * screen's playlist manager expands it on its worker thread and saves it with a PlaylistLoader.
 */
class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlayOrder { SEQUENTIAL, SHUFFLE }

    enum LoadMode { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    /** The playlist key, "AudioNNN/playlist_N". */
    String id;
    String name;
    /** The asset folder that asset uris are relative to; null or "" for none. */
    String folder;
    String author;
    String description;
    String imageUrl;
    String category;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /** Item indexes in the order of play when the order is SHUFFLE. */
    private int[] shuffled;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
    }

    /** True if a track of the arrays is a remote playlist, which the playlist manager must expand. */
    static boolean isExpandable(Context c, int trackTypesArrayRes, int trackFilesArrayRes) {
        return Arrays.asList(c.getResources().getStringArray(trackTypesArrayRes))
                .contains(AudioItem.TrackType.REMOTE_PLAYLIST.name());
    }

    /** Called before matches(); identity needs no preparation. */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random order of play, used while the order is SHUFFLE. */
    void shuffle() {
        Random random = new Random();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
    }

    /** Moves the cursor to the track before, in the order of play; at the start it wraps while repeat is on. */
    void previous() {
        step(-1);
    }

    /** Moves the cursor to the next track, in the order of play; at the end it wraps while repeat is on. */
    void next(AdvanceReason reason) {
        step(1);
    }

    private void step(int direction) {
        if (items.isEmpty()) {
            return;
        }
        int position = -1;
        for (int p = 0; p < items.size() && isValidIndex(currentIndex); p++) {
            if (trackAt(p) == currentIndex) {
                position = p;
            }
        }
        if (position < 0) {
            currentIndex = trackAt(0);
            return;
        }
        position += direction;
        if (position < 0 || position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = trackAt(position);
    }

    private int trackAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? shuffled[position] : position;
    }

    /** The same logical playlist (same id); false for null. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same playlist in the same order of play, so it needs no shuffle of its own. */
    boolean hasSameOrder(Playlist other) {
        return isSamePlaylist(other) && playOrder == other.playOrder && Arrays.equals(shuffled, other.shuffled);
    }

    /** The other is this very list. */
    boolean matches(Object other) {
        return other == this;
    }

    /**
     * Builds a Playlist: on a screen from its four string-arrays (addTracks, then build), in a
     * playlist manager from the arrays' contents, expanding each remote playlist into the streams
     * it names (expand, then build). expand blocks on the network and may be cancelled from another
     * thread; build then gives null, as it does when a remote playlist could not be read.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int TIMEOUT_MILLIS = 15000;
        /** The playlist key, "AudioNNN/playlist_N". */
        String id;
        String ownerClassName;
        String name;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String author;
        String description;
        String imageUrl;
        String category;
        private final List<AudioItem> items = new ArrayList<>();
        private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context c) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel string-arrays as they are. */
        PlaylistExpander addTracks(Context c, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesArr);
            String[] titles = r.getStringArray(titlesArr);
            String[] descriptions = r.getStringArray(descriptionsArr);
            String[] types = r.getStringArray(typesArr);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the tracks, each remote playlist replaced by the streams it names. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!state.compareAndSet(State.PENDING, State.RUNNING)) {
                return this;
            }
            for (int i = 0; i < files.length && state.get() == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (type != AudioItem.TrackType.REMOTE_PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    items.addAll(fetchStreams(files[i], titles[i], descriptions[i]));
                } catch (IOException e) {
                    state.compareAndSet(State.RUNNING, State.FAILED);
                }
            }
            state.compareAndSet(State.RUNNING, State.DONE);
            return this;
        }

        private List<AudioItem> fetchStreams(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            connection = c;
            try {
                c.connect();
                // a cancel() while connecting may have found nothing to cut off yet
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    return readStreams(in, title, description);
                }
            } catch (RuntimeException e) {
                // the JDK's connection may end this way when cancel() disconnects it from another thread
                if (!isCancelled()) {
                    throw e;
                }
                throw new IOException("cancelled", e);
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads an .m3u (a URL a line, "#EXTINF:seconds,title" before it) or a .pls ("[playlist]",
         * FileN= and TitleN= lines) into live-stream items. An entry without a title gets the
         * playlist track's title; every entry gets its description.
         */
        static List<AudioItem> readStreams(BufferedReader in, String title, String description) throws IOException {
            List<AudioItem> streams = new ArrayList<>();
            Map<String, String> pls = new HashMap<>();
            boolean isPls = false;
            String entryTitle = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.equalsIgnoreCase("[playlist]")) {
                    isPls = true;
                } else if (isPls && equals > 0) {
                    pls.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!isPls && !line.isEmpty() && !line.startsWith("#")) {
                    streams.add(stream(line, entryTitle, title, description));
                    entryTitle = null;
                }
            }
            for (int n = 1; pls.containsKey("file" + n); n++) {
                streams.add(stream(pls.get("file" + n), pls.get("title" + n), title, description));
            }
            return streams;
        }

        private static AudioItem stream(String uri, String entryTitle, String title, String description) {
            return new AudioItem(uri, entryTitle == null || entryTitle.isEmpty() ? title : entryTitle, description,
                    AudioItem.TrackType.LIVE_STREAM);
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        Playlist build() {
            State s = state.get();
            if (s == State.FAILED || s == State.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            p.category = category;
            p.repeatMode = repeatMode;
            p.playOrder = playOrder;
            if (playOrder == PlayOrder.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        boolean isPending() {
            return state.get() == State.PENDING;
        }

        boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        /** Stops a running expand from another thread: a fetch in progress is cut off. */
        void cancel() {
            state.set(State.CANCELLED);
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time of saving, and loads it
     * back. Setting state to CANCELLED from another thread ends a load early.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        void load(Context c, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String json = read(c.openFileInput(fileName));
                if (isCancelled()) {
                    return;
                }
                JSONObject o = new JSONObject(json);
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o);
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        Playlist toPlaylist(Context c) {
            return playlist;
        }

        void save(Context c, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            state = LoaderState.DONE;
        }

        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }

        private static String read(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("author", p.author).put("description", p.description).put("imageUrl", p.imageUrl)
                    .put("category", p.category).put("repeatMode", p.repeatMode.name())
                    .put("playOrder", p.playOrder.name()).put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem a = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                a.artist = item.optString("artist", null);
                a.album = item.optString("album", null);
                a.year = item.optString("year", null);
                items.add(a);
            }
            Playlist p = new Playlist(items);
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.folder = o.optString("folder", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.category = o.optString("category", null);
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
            if (p.playOrder == PlayOrder.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }
}
