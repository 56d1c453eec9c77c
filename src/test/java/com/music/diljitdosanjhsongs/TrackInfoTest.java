/*
 * Tests the Track Info action of the Audio469267 activity's item context menu under Robolectric,
 * checking the dialog it shows for different playlist entries. Each test points a playlist row at
 * a source: a local stub SHOUTcast server, a plain HTTP server or a missing file. It then selects
 * Track Info through a context menu built for that row and reads the newest dialog. A host is
 * created before the activity and delivered to after setup and again after recreation.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackInfoTest {
    private ServiceHost host;
    private ActivityController<Audio469267> controller;

    @Before
    public void open() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio469267.class).setup();
        host.deliver();
    }

    private Playlist playlist() {
        return Audio469267_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Builds a context menu for the row and selects its first item, which must be titled Track
     * Info or the test fails here.
     */
    private void showTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        controller.get().onCreateItemContextMenu(menu, row);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals("Track Info", trackInfo.getTitle().toString());
        controller.get().onContextItemSelected(trackInfo);
    }

    /**
     * Returns null for a view that is not VISIBLE, so an expected null means that section of the
     * dialog was hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamStatisticsFillTheDialog() throws Exception {
        try (ShoutcastServer server = new ShoutcastServer(32, 128, "Evening Show");
             Socket listener = new Socket(InetAddress.getLoopbackAddress(),
                     new URL(server.streamUrl()).getPort())) {
            // A raw GET on the stream path makes this socket a connected listener, so the
            // statistics later report one listener.
            listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            // The server sends its first byte only after counting the listener under its lock, so
            // reading one byte proves the count is 1 before the dialog asks for statistics.
            assertTrue(listener.getInputStream().read() != -1);
            playlist().items.get(3).uri = server.streamUrl();
            showTrackInfo(3);
            // Idled inside the try, before the server and listener are closed by the resource
            // block.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected text is joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Evening Show", text(dialog, R.id.title_text));
        // With limit 32 and bitrate 128, the single listener gives current 1, peak 1 and maximum
        // 32.
        assertEquals("Server is online" + nl + "Listeners: 1 of 32" + nl + "Peak listeners: 1"
                + nl + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live internet radio stream", text(dialog, R.id.description_text));
    }

    @Test
    public void aServerThatAnswersSomethingElseGivesNoStatistics() throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path, including the statistics path, gets the same 200 HTML page with no
        // comma-separated fields.
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            playlist().items.get(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            showTrackInfo(3);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike the stream test, the title has no blank lines or stream title after it, and the
        // statistics section is hidden.
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoTrackInfo() {
        List<Runnable> held = new ArrayList<>();
        // Background work is held in this list instead of running, so the progress dialog can be
        // cancelled before any result arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        showTrackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held work runs only after the cancel, and the main looper is idled again to deliver
        // any result.
        for (Runnable task : held) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No newer dialog was opened after the progress dialog, and the cancelled one stays
        // hidden.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void aMissingAssetStillShowsTheDialogAndItSurvivesRecreation() {
        playlist().items.get(0).uri = "missing.ogg";
        showTrackInfo(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(null, text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        // After recreation the host is delivered to again, as in setup, and the newest dialog must
        // still be showing with the same title and description.
        controller.recreate();
        host.deliver();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Morning Tone", text(restored, R.id.title_text));
        assertEquals("A short A note, bundled with the app",
                text(restored, R.id.description_text));
    }
}
