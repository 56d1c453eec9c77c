package com.music.diljitdosanjhsongs;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries, keyed by track uri, oldest first. It holds at most its item limit: a new
 * entry beyond it pushes out the oldest, whose file is deleted.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of an entry pushed out of the map was deleted.
     */
    public interface DeleteResultListener {
        void onDeleted(String key, String fileName, boolean isDeleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile DeleteResultListener deleteListener;
    volatile AudioCacheController.StatusListener statusListener;
    private final int maxItems;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for the key, or {@link CacheItem#empty()}.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns true if the key's file was downloaded and the entry is still on record.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.persistent || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * Returns the entry for the key, making it when there is none.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Pushes out the oldest entries beyond the limit and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxItems && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String path = entry.getValue().filePath;
            if (path != null && path.length() > 0) {
                new FileDeleteTask(deleted -> {
                    DeleteResultListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(entry.getKey(), path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Sets an entry's status, telling the status listener when it changes.
     */
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean persistent) {
        obtain(key).persistent = persistent;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setItemProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        setItemStatus(key, status);
    }

    /**
     * Returns the folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /**
     * Returns the path a download of the key is written to.
     */
    public String getTempPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-"
                + AudioItem.getFileName(key)).getPath();
    }

    /**
     * Returns the path for a new download of the key.
     */
    public String newTempPath(String key) {
        return getTempPath(key);
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * Writes the entries as JSON.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey())
                    .put("status", item.status.name()).put("filePath", item.filePath)
                    .put("persistent", item.persistent).put("size", item.size)
                    .put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * Adds the entries written by {@link #toJson()}.
     */
    synchronized void readJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = obtain(object.getString("key"));
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.filePath = object.getString("filePath");
            item.persistent = object.getBoolean("persistent");
            item.size = object.getInt("size");
            item.progress = object.getInt("progress");
        }
    }
}
