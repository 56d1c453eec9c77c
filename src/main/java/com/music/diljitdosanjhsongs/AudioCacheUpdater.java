/*
 * Records a finished download in a named cache file. It uses the registered map if there is one,
 * otherwise reads the file, otherwise starts an empty map. It then marks the key's entry with its
 * path, as persistent and as DOWNLOADED, writes the file back and broadcasts SAVED or ERROR.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.music.diljitdosanjhsongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground
        startForeground(2, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so the in-memory cache matches what is written
            // to the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            map.setItemPath(key, path);
            map.setFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        // Copying the request intent hands every extra back to the receiver. Clearing the
        // component turns the copy into a broadcast that receivers can match by action.
        Intent broadcast = new Intent(intent)
                .setAction("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast." + result)
                .setComponent(null)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
