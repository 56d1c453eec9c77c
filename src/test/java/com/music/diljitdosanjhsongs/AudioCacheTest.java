/*
 * Exercises the audio cache service under Robolectric through intents and local broadcasts. A
 * loopback HTTP server serves a whole file, an HTML page and a body cut off after 1000 bytes.
 * start() launches Audio469267 with a new ServiceHost and moves the launch's broadcasts into
 * startEvents, leaving events for what follows. send() starts the service with an action and URI,
 * then delivers. Cases cover a full download found again and deleted, refused and failed
 * downloads, a cache switch, an early cancel, reloading saved entries and merging the activity's
 * own cache file.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.music.diljitdosanjhsongs.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last name part of each AudioCache broadcast since start() cleared it, e.g.
     * "DOWNLOADED".
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> startEvents = new ArrayList<>();
    /**
     * 300000 bytes filled from a fixed seed, so every run serves the same content, far more than
     * the 1000 bytes the dropped route sends.
     */
    private final byte[] song = new byte[300000];
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void serve() throws IOException {
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.createContext("/page.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Five bytes match the body "<p/>\n" exactly, so the response is complete and differs
            // from a song only in its HTML type and content.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>\n".getBytes());
            }
        });
        server.createContext("/dropped.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // The header promises song.length bytes but only 1000 are written before the exchange
            // closes, so the client sees a body cut short.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song, 0, 1000);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void start() {
        // The host is made before the activity launches, and deliver() runs after it, so the
        // launch's broadcasts are in events when they are moved to startEvents.
        host = new ServiceHost();
        events.clear();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                events.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
        Robolectric.buildActivity(Audio469267.class).setup();
        host.deliver();
        startEvents.clear();
        startEvents.addAll(events);
        events.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Builds an explicit intent for AudioCacheService with action AudioCache.action.<action> and
     * the URI extra. An autoplay PendingIntent adds both the AUTOPLAY flag and the intent.
     * Delivering before returning means events already hold this request's broadcasts.
     */
    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
        host.deliver();
    }

    @Test
    public void aDownloadLandsWholeThenIsFoundAgainAndDeleted() throws IOException {
        start();
        Intent played = new Intent("played");
        // The PendingIntent wraps a broadcast named "played", which is later found among the app's
        // sent broadcasts to show that autoplay fired.
        send("DOWNLOAD", url("/song.ogg"), PendingIntent.getBroadcast(app, 1, played, 0));
        assertEquals("[DOWNLOADING, DOWNLOADED]", events.toString());
        String path = cache().getFilePath(url("/song.ogg"));
        // The file is compared byte for byte with what was served, so a short or altered copy
        // fails.
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isCached(url("/song.ogg")));
        assertEquals("played", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URI must not download again: its event is
        // ALREADY_IN_CACHE, the third overall, and no notification is posted.
        send("DOWNLOAD", url("/song.ogg"), null);
        assertEquals("ALREADY_IN_CACHE", events.get(2));
        assertTrue(notifications().isEmpty());

        // DELETE must remove both the file on disk and the cache entry.
        send("DELETE", url("/song.ogg"), null);
        assertEquals("DELETED", events.get(3));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url("/song.ogg")));
    }

    @Test
    public void htmlADroppedConnectionOrNoNetworkEndInErrorOrFalse() {
        start();
        // An HTML response is refused: the entry ends in ERROR and no file is left at its path.
        send("DOWNLOAD", url("/page.ogg"), null);
        assertEquals("[DOWNLOADING, ERROR]", events.toString());
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(url("/page.ogg")).status);
        assertFalse(new File(cache().getFilePath(url("/page.ogg"))).exists());

        // A body cut short by a closed connection also leaves the entry in ERROR.
        send("DOWNLOAD", url("/dropped.ogg"), null);
        assertEquals(CacheItem.CacheStatus.ERROR,
                cache().getCacheItem(url("/dropped.ogg")).status);

        // With no active network, downloadFile returns false straight away and posts no
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(cache().downloadFile(url("/song.ogg")));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheIsSwitchedIsNoLongerPending() {
        start();
        // The download is asked for, then the cache is switched before deliver() lets it run and
        // fail.
        assertTrue(cache().downloadFile(url("/page.ogg")));
        cache().switchCache("other_cache.dat", false);
        host.deliver();
        assertTrue(notifications().isEmpty());
        events.clear();
        // A new request for the same URI must be accepted and run to DOWNLOADING, ERROR, so the
        // failed one no longer counts as pending.
        assertTrue(cache().downloadFile(url("/page.ogg")));
        host.deliver();
        assertEquals("[DOWNLOADING, ERROR]", events.toString());
    }

    @Test
    public void aCancelReachesTheDownloadsAskedForBeforeIt() {
        start();
        // The cancel is sent first with a timestamp a minute ahead, so it also covers the download
        // asked for just after it, which ends CANCELLED with no file.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url("/song.ogg"))
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis() + 60000));
        send("DOWNLOAD", url("/song.ogg"), null);
        assertEquals(CacheItem.CacheStatus.CANCELLED,
                cache().getCacheItem(url("/song.ogg")).status);
        assertFalse(new File(cache().getFilePath(url("/song.ogg"))).exists());
    }

    @Test
    public void savedEntriesAreLoadedAgainAfterARestart() {
        start();
        // A first launch in a clean app broadcasts only ERROR, while the launch after SAVE_CACHE
        // broadcasts LOADED.
        assertEquals("[ERROR]", startEvents.toString());
        // Progress 5000 and status QUEUED are stored together, and both must come back after the
        // reload.
        cache().setItemProgress("http://example.com/a.ogg", 5000, CacheItem.CacheStatus.QUEUED);
        cache().setItemStatus("http://example.com/b.ogg", CacheItem.CacheStatus.CANCELLED);
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        host.deliver();

        // A second start() builds a new host and launches again, so the entries can only come from
        // what SAVE_CACHE wrote.
        start();
        assertEquals("[LOADED]", startEvents.toString());
        CacheItem a = cache().getCacheItem("http://example.com/a.ogg");
        assertEquals(CacheItem.CacheStatus.QUEUED, a.status);
        assertEquals(5000, a.progress);
        assertEquals(CacheItem.CacheStatus.CANCELLED,
                cache().getCacheItem("http://example.com/b.ogg").status);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnce() throws IOException {
        // The map is written under the activity's own cache file name before the first launch, so
        // that launch finds it.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        own.setItemStatus("http://example.com/own.ogg", CacheItem.CacheStatus.CANCELLED);
        AudioCacheSaver.write(app, "Audio469267_cache.dat", own);

        start();
        assertEquals(CacheItem.CacheStatus.CANCELLED,
                cache().getCacheItem("http://example.com/own.ogg").status);
        // After the launch the entry is in the service's cache and the file is gone, and
        // isNotFound reports it, so a later launch has nothing left to merge.
        assertFalse(app.getFileStreamPath("Audio469267_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio469267_cache.dat"));
    }
}
