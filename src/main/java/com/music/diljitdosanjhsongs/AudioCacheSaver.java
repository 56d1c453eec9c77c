/*
 * Saves a registered cache map to disk. For each request the IntentService worker goes to the
 * foreground, looks up the map by file name through AudioCacheService.getCacheMap, writes its
 * toJson text to the private file of that name and broadcasts SAVED or ERROR locally.
 * foregroundNotification is shared with AudioCacheUpdater.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.music.diljitdosanjhsongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground
        startForeground(1, foregroundNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A name with no registered map is reported as ERROR and no file is written.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
        // The notification is removed only after the result broadcast has gone out, once per
        // request.
        stopForeground(true);
    }

    /**
     * Writes the map to the private file.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The JSON is built inside the try, so the stream is closed whether toJson succeeds or
        // throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the quiet notification that the cache's services show while in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the audio_cache channel id, the system download icon and a title only.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
