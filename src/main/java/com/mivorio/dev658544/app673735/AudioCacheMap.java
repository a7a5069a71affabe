package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio cache: audio URL (the key) to its CacheItem, holding at most capacity entries. When an
 * entry beyond the capacity pushes out the least recently used one, that entry's file is deleted
 * and deleteListener is told. Every status change is told to statusListener. The map is read
 * and written from the main thread and from the saver's and updater's workers, so each method
 * holds the map's lock.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheRequest.Listener statusListener;
    public AudioCacheMap.DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheMap(final int capacity, AudioCacheMap.DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Folds the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's entry, or CacheItem.empty() for a key that is not tracked. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * The folder of the downloaded audio files: the app's own folder on external storage. It needs
     * no Context, which the service does not have yet when it builds its first map.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /** A file name for the key: its last path segment, kept apart from other URLs by their hash. */
    String createFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * The path of a tracked key's file ("" while it has none). Any other argument is taken for a
     * file name in the cache's folder, as the screens pass CacheItem.fileName.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        String fileName = item == null ? key : item.fileName;
        return fileName == null || fileName.length() == 0 ? "" : getDirectory() + "/" + fileName;
    }

    /** Where DownloadUtils keeps the key's file while it downloads. */
    String getPartialPath(String key) {
        String path = getFilePath(key);
        return path.length() == 0 ? "" : path + ".part";
    }

    /**
     * Reads the map that save wrote to the app's file of that name, stopping early when cancelled.
     * Throws FileNotFoundException when there is no such file.
     */
    void load(Context context, String fileName, CancelHandle cancel) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName))));
        try {
            for (int n = in.readInt(); n > 0 && !cancel.isCancelled(); n--) {
                String key = in.readUTF();
                synchronized (this) {
                    CacheItem item = itemFor(key);
                    item.fileName = in.readUTF();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.cached = in.readBoolean();
                    item.progress = in.readInt();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the app's file of that name, in the form load reads. The file is replaced
     * only by a complete write; a cancelled save leaves the old one.
     */
    synchronized void save(Context context, String fileName, CancelHandle cancel) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File partFile = new File(file.getPath() + ".part");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(partFile)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancel.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (cancel.isCancelled()) {
            partFile.delete();
        } else if (!partFile.renameTo(file)) {
            partFile.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
