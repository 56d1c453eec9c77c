/*
 * Downloads one file per queued intent into a ".part" file beside the target, and renames it into
 * place only after a complete, uncancelled body. Each step (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) goes out as a local broadcast that echoes the request's uri and paths. Cancel
 * intents are handled on arrival in onStartCommand, which records a time per uri in a shared map.
 * The worker thread checks that map between reads, so a running download can stop.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports each step as a
 * local broadcast. The CANCEL action stops the downloads of a uri that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.music.diljitdosanjhsongs.extra.";
    private static final String BROADCAST_PREFIX =
            "com.music.diljitdosanjhsongs.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.music.diljitdosanjhsongs.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each uri.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that is under way
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it reaches every request
                // for that uri stamped up to now.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand, so here they only need skipping.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File target = new File(to);
        File part = new File(to + ".part");
        try {
            // An existing target still gets a DOWNLOADED broadcast, so listeners finish the same
            // way. OVERWRITE forces a fresh copy.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                // The file is there already
                sendDownloaded(intent);
                return;
            }
            send(intent, "DOWNLOADING");
            if (download(intent, part)) {
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + to);
                }
                sendDownloaded(intent);
            } else {
                part.delete();
                send(intent, "CANCELLED");
            }
        } catch (IOException e) {
            // Removes the partial file so a later request starts from nothing. String.valueOf
            // sends a null message as "null".
            part.delete();
            Intent error = broadcast(intent, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Writes the answer to the file; false when the download was cancelled.
     */
    private boolean download(Intent intent, File file) throws IOException {
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            // Any status but 200 ends in an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped and case is lowered before matching: "Audio/MPEG; charset=x"
            // is looked up as "audio/mpeg".
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused " + type + " from " + from);
            }
            // This is -1 when the server sends no length. PROGRESS then reports a total of -1, and
            // the length check below is skipped.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the download within one 16 KiB
                    // read.
                    if (isCancelled(intent)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports at most once per 64 KiB. With full 16 KiB reads, the fourth read
                    // brings done to 65536 and sends PROGRESS.
                    if (done - reported >= 65536) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // A body shorter than its declared length, such as 500000 of 800000 bytes, becomes an
            // error instead of a short file.
            if (total >= 0 && done != total) {
                throw new IOException("Connection dropped after " + done + " of " + total);
            }
            sendProgress(intent, done, total);
            // A cancel that arrives after the last read still wins over completion.
            return !isCancelled(intent);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A download is cancelled when the uri's last cancel time is not earlier than the request's
     * TIMESTAMP. A request at 1000 is stopped by a cancel at 1500, while one at 2000 runs. A
     * request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
     */
    private static boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null
                && cancelTime >= intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
    }

    /**
     * Echoes the three request extras so receivers can match the broadcast to their request.
     * Absent extras are put as null.
     */
    private Intent broadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, what));
    }

    private void sendProgress(Intent request, long done, long total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, "PROGRESS")
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
    }

    private void sendDownloaded(Intent request) {
        Intent intent = broadcast(request, "DOWNLOADED").putExtra(EXTRA_PREFIX + "AUTOPLAY",
                request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        // Forwards the caller's autoplay PendingIntent only when one was given.
        PendingIntent autoplay = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        if (autoplay != null) {
            intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
