package com.music.diljitdosanjhsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains the Audio cache service for a player
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // Receiver for file downloader broadcasts
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver for state save service completion
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for state load service completion
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for state update service completion
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Local broadcast manager for sending updates to registered receivers
    LocalBroadcastManager broadcaster;

    // Status change listener to call when the status of a file changes
    private AudioCacheController.StatusListener listener;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    // Key for the currently loaded cache state
    String currentFile = "";


    // Maximum number of items in the cache
    private static final int MAX_CACHED_ITEMS = 1024;

    /**
     * Every AudioCacheMap made by this service uses this item limit.
     */
    static int getMaxCacheSize() {
        return MAX_CACHED_ITEMS;
    }


    //
    // Static section

    // Static hash-map of cache states, indexed by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    // Putter for caching states
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Do not cache this one
        if (filename == null || filename.length() == 0)
            return;

        // Need to initialize?
        if (cacheMaps == null) {
            // Created on the first put, so getCacheMap returns null for every name until something
            // has been stored.
            cacheMaps = new ConcurrentHashMap<>();
        }

        // A null map removes the entry instead of storing null, which ConcurrentHashMap does not
        // accept.
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }

        // No map given: remove the entry
        else {
            cacheMaps.remove(filename);
        }
    }

    // Getter for caching states
    public static AudioCacheMap getCacheMap(String filename) {
        // Do not cache this one
        if (filename == null || filename.length() == 0)
            return null;

        // Returns null before the registry exists and for names never stored; empty names never
        // reach the map.
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    // Remember that the file was not found
    static private void markNotFound(Context context, String filename) {
        // Do not cache this one
        if (filename == null || filename.length() == 0)
            return;

        // Not-found marks persist across restarts in the AudioCacheService preferences under
        // notfound_ plus the name. apply() updates memory at once and writes to disk later.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + filename, true);
                ed.apply();
            }
        }
    }

    // Check whether the file was marked as not found
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null here. An empty name always reads as not marked.
        boolean res = false;

        // Do not cache this one
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null)
                res = sp.getBoolean("notfound_" + filename, false);
        }

        return res;
    }

    // Filename of the file currently being saved
    private String savingFile;

    // Filename of the file currently being loaded
    private String loadingFile;

    // Last file in the loading queue
    private String queuedFile = "";

    // Start time of the last completed save
    private long lastSaveTime;

    // When the running save was started
    private long saveStartTime;

    // Last time the cache changed
    private long lastActivityTime;

    // Set of keys that are currently being downloaded
    private Set<String> pendingDownloads;

    // Number of downloads holding the foreground notification
    private int activeDownloads;


    //
    // Notification functions

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every setContentText or setProgress call changes the same
        // builder. The channel id must match the one created in onCreate, and only-alert-once
        // keeps progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one hold that onDownloadFinished later releases. It uses the same
     * notification id as the progress updates, so those replace this notification instead of
     * adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }


    //
    // Class listeners

    public class AudioCacheLoaderReceiver extends BroadcastReceiver  {
        /**
         * Handles AudioCacheLoader results. Only broadcasts for the file being loaded or for the
         * current file change state. Merge-and-delete loads are handled regardless of loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loading completed?
            if ("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get the extras out
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
                // Missing or empty names are ignored. For the current file, switchCache below
                // merges the in-memory state into the map registered under that name and makes
                // that map current. For any other name that is not a merge load, the broadcast is
                // dropped and loadingFile stays set.
                if (filename != null && filename.length() > 0) {

                    // A merge load folds the current cache into the map registered under this
                    // name, then deletes that file; see mergeCache.
                    final boolean isMergeLoad = intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.MERGE_AND_DELETE", false);

                    // Special case for merge-and-delete
                    if (isMergeLoad) {
                        // LOADED is forwarded only when a merge happened. mergeCache returns false
                        // if the name is the current file or no map is registered for it.
                        if (mergeCache(AudioCacheService.this, filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // It's an operation on the current cache?
                    else if (filename.equals(currentFile)) {
                        // Update the cache with this one
                        switchCache(filename, true);

                        // If we were queued for loading, we are no longer
                        if (filename.equals(queuedFile)) {
                            // Reset so that a later save completion does not start a second load
                            // of the same file.
                            queuedFile = "";
                        }

                        // Notify registered listeners
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Done loading
                        loadingFile = "";
                    }
                }
            }
            // Loading cancelled?
            else if ("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
                // Only a cancel for the file being loaded is forwarded. Cancels for other names
                // leave loadingFile untouched.
                if (filename != null && filename.equals(loadingFile)) {
                    // Forward the broadcast
                    broadcastCancelled(filename);

                    // Done loading
                    loadingFile = "";
                }
            }
            // File was not found?
            else if ("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");

                // Special case for merge-and-delete
                final boolean isMergeLoad = intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.MERGE_AND_DELETE", false);
                if (isMergeLoad) {
                    // A missing merge source is recorded persistently, and no error is broadcast
                    // for it.
                    markNotFound(AudioCacheService.this, filename);
                }
                // Forward error if it concerns us
                else {
                    // A null name cannot match loadingFile. The error carries no file detail.
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        // Done loading
                        loadingFile = "";
                    }
                }
            }
            // Loading error?
            else if ("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");

                // Special case for merge-and-delete
                final boolean isMergeLoad = intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!isMergeLoad && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();

                    // Done loading
                    loadingFile = "";
                }
            }
        }
    }

    // Cache saver
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        // Nothing to save?
        if (filename == null || filename.length() == 0 || cacheMap == null)
            return;

        // A save already running for this name makes this a no-op, even if the map changed since.
        // savingFile is cleared only by the saver receiver.
        if (filename.equals(savingFile))
            return;

        // Start the saver
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map goes into the static registry before the saver starts, because only the name
        // travels in the intent.
        AudioCacheService.putCacheMap(filename, cacheMap);
        intent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", filename);

        // Set us as saving a file
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();

        // Start the service
        ContextCompat.startForegroundService(this, intent);
    }

    // Save the current cache under the given name
    final void saveCache(String filename) {
        // Saves whatever map is current under the given name, which need not be currentFile.
        startSaver(filename, cache);
    }

    // Stop using the file as the current cache once it was saved
    final void closeCache(String filename) {
        if (filename != null && filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    // Resolve an item's stored file path to the file on disk
    final String getCacheFilePath(String path) {
        return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    // Remember the play position of a track
    final void setPlaybackPosition(String key, int position) {
        if (cache != null && cache.containsItem(key)) {
            cache.setItemProgress(key, position, cache.getStatus(key));
        }
    }

    // Merge the current cache into the specified one, then delete its file
    private static boolean mergeCache(AudioCacheService service, String filename) {

        // Nothing to merge?
        if (filename == null || filename.length() == 0 || filename.equals(service.currentFile))
            return false;

        // Only a map already in the static registry can be merged. It takes over the current
        // cache's listeners, absorbs its items, becomes the current cache and is registered under
        // currentFile.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            // Merge into current cache
            cacheMap.deleteListener = service.cacheCallback;
            cacheMap.statusListener = service.statusListener;

            // Merge only if it is not ourselves being merged into ourselves
            if (cacheMap != service.cache && service.cache != null) {
                cacheMap.mergeFrom(service.cache);
            }

            // From here the merged map is the live cache, reachable under currentFile; the
            // source name is removed from the registry below.
            service.cache = cacheMap;
            AudioCacheService.putCacheMap(service.currentFile, service.cache);

            // Let's delete the cache file in the background
            File file = service.getFileStreamPath(filename);
            // The stream file is deleted in the background and its result is ignored. The
            // not-found mark below is set whether or not the file existed or the delete worked.
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(deleted -> {
                    // Nothing to do once deleted
                });
                task.execute(path);
            }

            // Remember it was not found
            markNotFound(service, filename);

            // Drop it from the cache universe
            AudioCacheService.putCacheMap(filename, null);
            // True tells the loader receiver to broadcast LOADED for the merged name.
            return true;
        }

        return false;
    }


    //
    // Function saveIfChanged

    private boolean hasChangedSinceSave() {
        // Compares wall-clock stamps. lastActivityTime is bumped by status changes and loads,
        // lastSaveTime only when the saver reports SAVED. Both start at 0, so a fresh service
        // reports no change until something happens.
        return lastActivityTime > lastSaveTime;
    }

    // Save the current cache if it changed since the last save
    private void saveIfChanged() {
        // Saves under currentFile, so nothing is written while currentFile is empty.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }


    //
    // BroadcastReceiver listeners

    // Audio cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver  {
        /**
         * Handles AudioCacheSaver results for the file in savingFile only. SAVED, CANCELLED and
         * ERROR all clear savingFile and then start any queued load, so a load waiting on a save
         * starts whether or not the save succeeded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saving completed?
            if ("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
                // Only SAVED moves lastSaveTime, so after a cancelled or failed save the next
                // saveIfChanged tries again.
                if (filename != null && filename.equals(savingFile)) {
                    // Remember when the saved state was taken, so changes made during the save
                    // are saved again
                    lastSaveTime = saveStartTime;

                    // Forward the broadcast
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saverIntent);

                    // Done saving
                    savingFile = "";

                    // If we had a queued file to load, now was the time to do that
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoad clears queuedFile itself when it matches. The reset below also
                        // covers the case where startLoad returned early because that file was
                        // already loading.
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            // Saving cancelled?
            else if ("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Forward the broadcast
                    broadcastCancelled(filename);

                    // Done saving
                    savingFile = "";

                    // If we had a queued file to load, now was the time to do that
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
            // Saving error?
            else if ("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    // Done saving
                    savingFile = "";

                    // If we had a queued file to load, now was the time to do that
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Audio cache loader
    final void startLoad(String filename) {

        // Nothing to load?
        if (filename == null || filename.length() == 0)
            return;

        // A second request for the file already loading is dropped. loadingFile is cleared by the
        // loader receiver on LOADED for the current file, on cancel or on error. Loads use
        // startService rather than a foreground start.
        if (filename.equals(loadingFile))
            return;

        // Start the loader
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", filename);

        // Set us as loading a file
        loadingFile = filename;

        // Start the service
        startService(intent);

        // Not queued anymore
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Its
     * extras were copied from the downloader intent in startUpdater, so AUTOPLAY and
     * AUTOPLAY_INTENT here are the ones given to download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Get data out of the intent
                String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                String path = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.PATH");

                // Launch the completion functionality?
                final boolean autoplay = intent.getBooleanExtra(
                        "com.music.diljitdosanjhsongs.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The operation was cancelled.
                        }
                    }
                }

                // Fixup state if it was a background download
                if (isPending(key)) {
                    // Only a key that is still pending releases a foreground hold. Otherwise the
                    // update only produces the DOWNLOADED broadcast.
                    removePending(AudioCacheService.this, key);

                    broadcastDownloaded(key, path);

                    onDownloadFinished(AudioCacheService.this);
                }
                // Just called to update saved state
                else {
                    broadcastDownloaded(key, path);
                }
            }

            // Updating cancelled?
            else if ("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.KEY");
                // Cancel and error only matter for keys still pending. Both drop the key and
                // release one hold, with no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {

                    removePending(AudioCacheService.this, key);

                    onDownloadFinished(AudioCacheService.this);
                }
            }

            // Updating error?
            else if ("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {

                    removePending(AudioCacheService.this, key);

                    onDownloadFinished(AudioCacheService.this);
                }
            }
        }
    }

    // Audio file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver  {
        /**
         * Handles FileDownloader broadcasts. isCurrent means the download was started for
         * currentFile. A broadcast for another cache file is still handled when its key also
         * exists in the current cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (filename != null && filename.equals(currentFile));

            // DOWNLOADING (started)
            if ("com.music.diljitdosanjhsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI");
                // DOWNLOADING also marks the key pending, so a later finish, cancel or error event
                // releases a foreground hold for it.
                if (key == null || key.length() == 0 || (!isCurrent && !cache.containsItem(key)))
                    return;

                final String path = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.TO_PATH");

                // Update state
                cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                addPendingDownload(key);

                broadcastDownloading(key, path);
            }

            // DOWNLOADED (finished)
            if ("com.music.diljitdosanjhsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;

                // For another cache file whose key is not in the current cache, only the updater
                // step below runs.
                if (isCurrent || cache.containsItem(key)) {
                    String path = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.TO_PATH");

                    // Remember we have this
                    cache.setFlag(key, true);

                    // Update state
                    cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    // Launch the completion functionality?
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.music.diljitdosanjhsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The operation was cancelled.
                            }
                        }
                    }

                    // Was the download holding the foreground notification?
                    boolean fromUs = isCurrent || isPending(key);
                    // fromUs is read before removePending, because isPending is false afterwards.
                    // A current-file download always releases a hold, even if it was never marked
                    // pending.
                    removePending(AudioCacheService.this, key);

                    broadcastDownloaded(key, path);

                    if (fromUs) {
                        onDownloadFinished(AudioCacheService.this);
                    }
                }

                // Download for another cache? Need the updater to fix it
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.TO_PATH");
                    // Downloads for any other cache file go to the updater so that file records
                    // the result, even when the key was also updated in the current cache above.
                    startUpdater(AudioCacheService.this, filename, key, path, intent);
                }
            }

            // PROGRESS (progress notification)
            else if ("com.music.diljitdosanjhsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!isCurrent && !cache.containsItem(key)))
                    return;

                final long progress = intent.getLongExtra("com.music.diljitdosanjhsongs.extra.PROGRESS_BYTES", 0);
                // Missing extras read as 0. Both counts are narrowed to int for setProgress; for
                // example 3,000,000 of 5,000,000 bytes shows a 60% bar.
                final long total = intent.getLongExtra("com.music.diljitdosanjhsongs.extra.TOTAL_BYTES", 0);

                final String path = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.TO_PATH");
                // Only the last path segment is shown.
                final String displayName = path != null ? fileNameOf(path) : "";

                // Show the progress notification
                notificationBuilder = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) progress, false);
                Notification notification = notificationBuilder.build();
                // Same id as the foreground notification, so each update replaces it instead of
                // stacking.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Downloading cancelled?
            else if ("com.music.diljitdosanjhsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!isCurrent && !cache.containsItem(key))) {
                    // A download started before the cache was switched still gives back its hold
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                    return;
                }

                // Update state
                cache.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);

                // Fixup state if it was a background download
                boolean fromUs = isCurrent || isPending(key);
                if (fromUs) {
                    // Remove from pending files
                    removePending(AudioCacheService.this, key);

                    onDownloadFinished(AudioCacheService.this);
                }
            }

            // Downloading error?
            else if ("com.music.diljitdosanjhsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!isCurrent && !cache.containsItem(key))) {
                    // A download started before the cache was switched still gives back its hold
                    if (isPending(key)) {
                        removePending(AudioCacheService.this, key);
                        onDownloadFinished(AudioCacheService.this);
                    }
                    return;
                }

                // Update state
                cache.setItemStatus(key, CacheItem.CacheStatus.ERROR);

                // Forward the error
                String errorMessage = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.ERROR_MESSAGE");
                // A non-empty downloader message is forwarded in the FILE extra. Otherwise a
                // generic error with an empty FILE extra is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILE", errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // Fixup state if it was a background download
                boolean fromUs = isCurrent || isPending(key);
                if (fromUs) {
                    // Remove from pending files
                    removePending(AudioCacheService.this, key);

                    onDownloadFinished(AudioCacheService.this);
                }
            }
        }
    }


    //
    // ---------------------------------------------------------------------------------------------
    // Service definition from here on

    // Send a downloading broadcast
    private void broadcastDownloading(String key, String path) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send an already-in-cache broadcast
    private void broadcastAlreadyInCache(String key, String path) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send a completed broadcast
    final void broadcastDownloaded(String key, String path) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send a deleted broadcast
    final void broadcastDeleted(String key, String path) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send a loaded broadcast
    final void broadcastLoaded(String filename) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send a cancelled broadcast
    final void broadcastCancelled(String filename) {

        // Forward the broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Send an error broadcast without details
    final void broadcastError() {

        // Forward the error
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the generic error. broadcastErrorFor puts the key in FILE and
        // the text in ERROR_MESSAGE instead.
        errorIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILE", "");
        broadcaster.sendBroadcast(errorIntent);
    }

    // Send an error broadcast for a file
    final void broadcastErrorFor(String key, String errorMessage) {

        // Forward the error
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.music.diljitdosanjhsongs.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILE", key);
        broadcaster.sendBroadcast(errorIntent);
    }

    //
    // Individual cache listeners

    // Cache delete callback
    private AudioCacheMap.DeleteResultListener cacheCallback = new AudioCacheMap.DeleteResultListener() {
        // Called when a file deletion operation has finished
        @Override
        public final void onDeleted(String key, String fileName, boolean isDeleted) {

            // If deletion completed, rebroadcast as DELETED
            if (isDeleted) {
                // Every map made current gets this callback, so deletes reported by any of them
                // become DELETED or an error broadcast.
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    // The cache
    AudioCacheMap cache = new AudioCacheMap(MAX_CACHED_ITEMS, cacheCallback);

    // Status change callback
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        // Called when the status of a file changes
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {

            // Remember time of last activity
            lastActivityTime = System.currentTimeMillis();

            // Forward to whoever is interested
            Intent broadcastIntent = new Intent();
            // The activity stamp set above is what makes the next saveIfChanged write. The local
            // broadcast goes out before the direct listener is called.
            broadcastIntent.setAction("com.music.diljitdosanjhsongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.music.diljitdosanjhsongs.extra.FILE", key);
            broadcaster.sendBroadcast(broadcastIntent);

            // Notify the listener, if any
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Remove a key from the pending download list
    private static void removePending(AudioCacheService service, String key) {
        // The set is dropped when empty, so null means nothing is pending. isPending and
        // addPendingDownload both accept null.
        if (service.pendingDownloads != null) {
            // No longer pending
            service.pendingDownloads.remove(key);

            // Empty?
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    // Call the updater service to save the updated state
    private static void startUpdater(AudioCacheService service, String filename, String key, String path, Intent fromIntent) {
        // Nothing to update?
        if (key == null || key.isEmpty() || path == null || path.isEmpty() || filename == null || filename.isEmpty())
            return;

        // Start the updater to mark the item as downloaded
        Intent updaterIntent = new Intent("com.music.diljitdosanjhsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                service.getApplicationContext(), AudioCacheUpdater.class);

        // Copy over extra data from the FileDownloader, if any
        if (fromIntent != null) {
            // Downloader extras are copied first, so the three puts below override any keys with
            // the same names.
            updaterIntent.putExtras(fromIntent.getExtras());
        }

        // Add the key of the item to update
        updaterIntent.putExtra("com.music.diljitdosanjhsongs.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.music.diljitdosanjhsongs.extra.KEY", key);
        updaterIntent.putExtra("com.music.diljitdosanjhsongs.extra.PATH", path);

        // Start the service
        ContextCompat.startForegroundService(service, updaterIntent);
    }

    // Called whenever a download finishes or fails for a background operation
    private static void onDownloadFinished(AudioCacheService service) {
        // Each finished download releases one hold on the foreground notification. The count is
        // clamped at zero, so an extra finish event cannot push it negative and a later download
        // still takes a fresh hold. When the last hold goes, the cache is saved if it changed,
        // then the foreground notification is removed.
        service.activeDownloads -= 1;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;

            // Save if something has changed lately
            service.saveIfChanged();

            // Remove the notification
            service.stopForeground(true);
        }
    }


    //
    // Operations

    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        // Extract the file name
        int slash = path.lastIndexOf('/');
        // Backslash is only tried when there is no forward slash. For example /music/a.mp3 gives
        // a.mp3, C:\x\b.mp3 gives b.mp3, c.mp3 is returned as is, and a trailing separator gives
        // an empty name.
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    // Append an item to the pending download list
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // has the download for the key been started?
    final boolean isPending(String key) {
        // A null key is never pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    //
    // Interface definition

    @Override
    public final void setItemSize(String key, int size) {

        // Interface setters do nothing once onDestroy has nulled the cache.
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemProgress(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }


    //
    // Interface functions

    @Override
    public final void setItemFlag(String key, boolean isPersistent) {
        if (cache != null) {
            cache.setFlag(key, isPersistent);
        }
    }

    /**
     * Makes the map registered under filename the current cache. If no map is registered, an empty
     * one is registered and a load is started; the LOADED broadcast for the current file then
     * calls back here with isSavedNotLoaded true. When a registered map is found and
     * isSavedNotLoaded is true, the previous in-memory state is merged into it before the swap.
     * With false, the previous state is replaced without merging.
     */
    final void switchCache(String filename, boolean isSavedNotLoaded) {
        AudioCacheMap cache = getCacheMap(filename);

        // Check if it was cached already
        if (cache == null) {
            // The fresh map gets the status listener here; its delete listener is the callback
            // passed to the constructor.
            this.cache = new AudioCacheMap(MAX_CACHED_ITEMS, cacheCallback);
            this.cache.statusListener = statusListener;

            // Make ourselves accessible via filename
            putCacheMap(filename, this.cache);

            // Let's read the new file
            startLoad(filename);
        }

        // Switch to the cached item
        else {
            // Switch listeners and merge if necessary
            cache.deleteListener = cacheCallback;
            cache.statusListener = statusListener;

            // Merge the current state into the cached one before swapping
            if (isSavedNotLoaded && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }

            // Switch to this cache item
            this.cache = cache;
        }

        // Let's remember the filename too
        currentFile = filename;
    }

    /**
     * Returns true when the download was started, is already pending, or the file is already on
     * disk. Returns false for no cache, an empty key, or no connection.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean play, PendingIntent pi) {
        // Already being downloaded
        if (isPending(key))
            return true;

        // No cache or no URL provided?
        if (cache == null || key == null || key.length() == 0)
            return false;

        // Already was downloaded and not asked to overwrite?
        if (!overwrite && cache.isCached(key)) {
            // With overwrite false, a cached key whose file still exists is only set READY and
            // announced. A cached key whose file is gone falls through and downloads again.
            String path = cache.getFilePath(key);

            // Update our state if already downloaded, perhaps by another Activity
            if (new File(path).exists()) {
                cache.setItemStatus(key, CacheItem.CacheStatus.READY);

                broadcastAlreadyInCache(key, path);

                return true;
            }
            // Else, intentional fall-through to re-start the download
        }

        // No online connection?
        if (!ConnectivityChecker.isConnected())
            return false;

        // Set the foreground notification
        notificationBuilder = getNotificationBuilder()
                .setContentText("");
        Notification notification = notificationBuilder.build();
        startForegroundNotification(notification);

        // Now started mark it as such + calculate download path
        cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);

        // Create the folder to store the file in
        String folder = cache.getDirectory();
        File dst = new File(folder);
        // The mkdirs result is ignored; it is also false when the folder already exists.
        dst.mkdirs();

        // Download to the temporary path
        String path = cache.newTempPath(key);
        // The item path is set before TO_PATH is read back from the cache below, so this order
        // must stay.
        cache.setItemPath(key, path);

        // Start the download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.music.diljitdosanjhsongs.extra.FROM_URI", key);
        intent.putExtra("com.music.diljitdosanjhsongs.extra.TO_PATH", cache.getFilePath(key));
        intent.putExtra("com.music.diljitdosanjhsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY", play);
        // The current file name travels with the download so the receiver can later tell whether
        // the result belongs to the current cache or needs the updater.
        intent.putExtra("com.music.diljitdosanjhsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.music.diljitdosanjhsongs.extra.TIMESTAMP", System.currentTimeMillis());

        // A PendingIntent to send once the download is complete
        if (pi != null)
            intent.putExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY_INTENT", pi);

        // Do not overwrite, and never accept HTML files
        intent.putExtra("com.music.diljitdosanjhsongs.extra.OVERWRITE", false);
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the already-cached check above is skipped.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.music.diljitdosanjhsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Start the service
        startService(intent);

        // Track it as a pending download
        addPendingDownload(key);

        // The key becomes pending only after the service is started. Repeat calls for it then
        // return true at the top.
        return true;
    }

    // Handler for download operations
    @Override
    public final boolean downloadFile(String key) {
        // Start the download without overwriting or autoplay
        return download(key, false, false, null);
    }

    // Delete a downloaded file, in the background if it exists
    @Override
    public final boolean deleteCache(String key) {

        // Not cached or no URL provided?
        if (cache == null || key == null || key.length() == 0)
            return false;

        // No connection?
        if (!ConnectivityChecker.isConnected())
            return false;

        // Only cached keys can be deleted. An empty stored path counts as already deleted and
        // returns true without changing state.
        if (!cache.isCached(key))
            return false;

        final String path = cache.getFilePath(key);

        // Doesn't even need deletion?
        if (path == null || path.length() == 0)
            return true;

        // Start delete in the background, cache update is conditional on it actually getting deleted
        File file = new File(path);
        if (file.exists()) {
            // The flag and status change only when the background delete succeeds. A missing file
            // is handled at once below, without any broadcast.
            FileDeleteTask task = new FileDeleteTask(deleted -> {
                if (deleted) {
                    // Update state
                    cache.setFlag(key, false);
                    cache.setItemStatus(key, CacheItem.CacheStatus.READY);

                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            });
            task.execute(path);
        } else {
            // Update state
            cache.setFlag(key, false);
            cache.setItemStatus(key, CacheItem.CacheStatus.READY);
        }
        // True means the delete was started or was not needed, not that the file is gone.
        return true;
    }


    //
    // Cache queries

    @Override
    public final CacheItem getCacheItem(String key) {
        // Queries fall back to an empty item, false or an empty string when there is no cache.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    // Binder giving clients access to the service
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.register(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel id must match the builder's audio_cache. Low importance with
            // lock-screen, badge, lights and vibration off keeps download progress quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure cache exists
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            // Make a new one
            cache = new AudioCacheMap(MAX_CACHED_ITEMS, cacheCallback);
        }

        // Forward back our listeners to ourselves, the loaded state
        cache.statusListener = statusListener;

        // And create receiver to listen for new file downloads
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance with the local broadcast manager, so
            // only broadcasts sent within this process arrive. onDestroy unregisters and nulls
            // each one, so a recreated service registers again.
            IntentFilter filter = new IntentFilter("com.music.diljitdosanjhsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.diljitdosanjhsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.diljitdosanjhsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.diljitdosanjhsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.diljitdosanjhsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            // Register with the local broadcast manager
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // And listen for save completions to clear the "saving" marker
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            // Register with the local broadcast manager
            broadcaster.registerReceiver(saverReceiver, filter);
            // Any saving or loading marker left over is cleared at start.
            savingFile = "";
        }

        // And listen for load completions to swap in the loaded entries
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register with the local broadcast manager
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        // And create a receiver to listen for updater completions
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.diljitdosanjhsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register with the local broadcast manager
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Remove the file downloader receiver
        if (downloaderReceiver != null) {
            // Unregistering first means no broadcast reaches these receivers after this point.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove the saver completion receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Remove the loader completion receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Remove the updater completion receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if something has changed lately
        saveIfChanged();

        // Remove the listeners
        if (cache != null) {
            // The save above runs before the listeners are detached and the cache is nulled.
            // startSaver has already put the map in the static registry, so the saver still finds
            // it by name.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must be non-null here. START_NOT_STICKY below means the system
        // does not restart this service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.START")) {
            // Nothing to do on start
        }
        // Save the cache file
        else if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // ONLY_IF_CHANGED skips the save when nothing changed since the last completed save.
            if (intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.ONLY_IF_CHANGED", false)) {
                // If something changed, save it
                if (hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                // Save unconditionally
                saveCache(filename);
            }
        }
        // Load the cache file
        else if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Forward to the service
            startLoad(filename);
        }
        // Update an item
        else if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }

        // Handle download request
        else if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.DOWNLOAD")) {
            // The download result is not reported back to the sender of this intent.
            download(intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.music.diljitdosanjhsongs.extra.AUTOPLAY_INTENT"));
        }

        // Handle delete request
        else if (action.equals("com.music.diljitdosanjhsongs.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.music.diljitdosanjhsongs.extra.FROM_URI"));
        }

        // Do not restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // Allow re-binds using onRebind()
        return true;
    }
}
