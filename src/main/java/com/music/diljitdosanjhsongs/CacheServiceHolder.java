package com.music.diljitdosanjhsongs;

/**
 * Holds a bound {@link AudioCacheService}.
 */
public class CacheServiceHolder {
    AudioCacheService service;
}
