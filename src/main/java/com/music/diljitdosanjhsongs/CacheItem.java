package com.music.diljitdosanjhsongs;

/**
 * The cache's record of one track, keyed by its uri.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is kept.
     */
    public boolean persistent;
    public CacheStatus status = CacheStatus.NONE;
    public String filePath = "";
    public int size;
    /**
     * The saved play position in milliseconds.
     */
    public int progress;

    /**
     * Returns the shared record that stands for no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
