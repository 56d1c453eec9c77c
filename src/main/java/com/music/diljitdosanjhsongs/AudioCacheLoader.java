/*
 * Loads a cache file on the IntentService worker thread. It takes the file name from the start
 * intent, parses that private file into an AudioCacheMap sized by
 * AudioCacheService.getMaxCacheSize, registers the map with putCacheMap and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR locally. The static read is also called directly by AudioCacheUpdater.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's private files into a new map and registers it under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.music.diljitdosanjhsongs.extra.FILENAME";
    private static final String EXTRA_MERGE = "com.music.diljitdosanjhsongs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCacheMap runs only after parsing succeeds, so a failed read leaves the map
            // already registered under the name in place.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The merge flag goes back to the receiver as it came in, and an absent flag is sent as
        // false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false)));
    }

    /**
     * Reads the private file into a new map.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // A null or empty name is reported as a missing file, so the broadcast says FILE_NOT_FOUND
        // rather than ERROR.
        if (filename == null || filename.length() == 0) {
            throw new FileNotFoundException("No cache file name");
        }
        // The whole file is buffered in 8 KB chunks before it is decoded as UTF-8, so a multi-byte
        // character split across two chunks is never cut.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
        }
        // This map has no delete listener, so nobody is told about files that readJson's trimming
        // deletes.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            map.readJson(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache " + filename, e);
        }
        return map;
    }
}
