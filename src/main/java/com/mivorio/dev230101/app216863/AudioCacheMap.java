/*
 * Holds the cache's items by key in a LinkedHashMap kept in access order, so get and put move an
 * entry to the newest end. Once the map grows past its size, the eldest entry is evicted and its
 * file is deleted off the main thread. Setters create an item on first use and name it after the
 * key's last path segment. writeTo and readFrom turn the items into a JSON array and back, eldest
 * first, so a map read back keeps its order. A status listener hears each setStatus, and a delete
 * listener hears about file deletions.
 */
package com.mivorio.dev230101.app216863;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the audio URI), least recently used first. The service's main thread and
 * the saver's worker thread use it at once, so every access holds its lock. Past its size the
 * least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0 every put evicts at once, because size() becomes 1, which is more than 0. A
     * setter on EMPTY therefore changes a detached item, and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Volatile so that a listener set on one thread is seen by the threads that change statuses.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With accessOrder true, get and put move an entry to the newest end, so the eldest entry
        // is the least recently used one; containsKey does not move it.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. For example, with size 3 the fourth distinct key
                // makes size() 4, so the eldest entry is removed and its file deleted.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * Keys with no path, or with no file on disk, are skipped, so the listener hears only of
     * attempted deletions. The callback reads the listener at that moment, on the thread that
     * AsyncTask posts results to.
     */
    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for the key, created when absent; callers hold the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.name = getName(Uri.parse(key));
            items.put(key, item);
        }
        return item;
    }

    private static String getName(Uri uri) {
        String name = uri.getLastPathSegment();
        return name != null ? name : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A miss returns a new detached item, so changes to it do not reach the map; its path and
        // name read as empty strings.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** True for a persistent item, whatever its path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** A file in the cache folder, named for the key and ending in the URI's file name. */
    public String generatePath(String key) {
        // nameUUIDFromBytes is deterministic, so the same key always gets the same file path. Keys
        // that share a file name still get different files.
        String name = UUID.nameUUIDFromBytes(key.getBytes(UTF_8)) + "_" + getName(Uri.parse(key));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getName(String key) {
        return getItem(key).name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.DownloadStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The listener runs after the lock is released, so it can call back into the map without
        // already holding the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status) {
        // Takes the lock twice, separately, and only the status change reaches the listener.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setPersistent(String key, boolean persistent) {
        obtain(key).persistent = persistent;
    }

    /** Copies the other map's items in; on a key in both, the other map's item wins. */
    public void absorb(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Snapshots the other map under its own lock before taking this one, so no thread holds
        // both locks at once. The items are shared, not copied. Each added key becomes the newest
        // here, which can evict this map's own eldest items.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // Iterating does not change access order; it runs from least to most recently
                // used.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("name", item.name)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("persistent", item.persistent));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The bytes are written after the lock is released.
        out.write(array.toString().getBytes(UTF_8));
    }

    /** Adds the items read, oldest first, as written by writeTo. */
    void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // Keys already present are replaced. If the parse fails part way, the items added
            // before the bad entry stay in the map.
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.path = object.getString("path");
                    item.name = object.getString("name");
                    // An unknown status name throws IllegalArgumentException, which is reported as
                    // an IOException like a JSON error.
                    item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.persistent = object.getBoolean("persistent");
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
