/*
 * Declares what a download cache offers its clients. Setters record an entry's size, progress,
 * status and persistence by key, queries report its state and file paths, and further methods
 * start or delete downloads. StatusListener hears of status changes.
 */
package com.music.diljitdosanjhsongs;

import android.app.PendingIntent;

/**
 * What a cache of downloaded tracks offers its clients.
 */
public interface AudioCacheController {

    /**
     * Told each time an entry's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemSize(String key, int size);

    void setItemProgress(String key, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean isPersistent);

    boolean download(String key, boolean overwrite, boolean play, PendingIntent pi);

    boolean downloadFile(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getCacheDirectory();

    String getTempPath(String key);
}
