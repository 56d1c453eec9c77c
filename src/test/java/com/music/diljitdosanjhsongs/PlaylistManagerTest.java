/*
 * Tests of how Audio469267_PlaylistManager persists the playlist. On the first start no file is
 * found, so the playlist is expanded and saved as JSON in app storage. Later starts load that
 * file, unless it is older than a day, cannot be parsed, no file name is given, or a cancel came
 * first. The manager reports each outcome as a local broadcast. listen registers one receiver for
 * all five actions and records each as the action's last segment plus "/" and the status extra
 * when present, so tests compare the whole event sequence as one string.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistManagerTest {
    private static final String FILE = "Audio469267_playlist.json";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received; tests clear it between phases so each assertion sees only
     * the events of one phase.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void listen() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is the manager's prefix plus "broadcast." plus the event name.
            filter.addAction(Audio469267_PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        // A filter rejects an intent that carries a category the filter lacks, so this lets
        // broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(
                        "com.music.diljitdosanjhsongs.PlaylistManager.extra.STATUS");
                // For example, PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED/NOT_FOUND".
                events.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? "/" + status : ""));
            }
        }, filter);
    }

    /**
     * setup runs the activity to resumed; deliver then lets the manager handle the intents the
     * activity sent while starting.
     */
    private ActivityController<Audio469267> start() {
        ActivityController<Audio469267> controller =
                Robolectric.buildActivity(Audio469267.class).setup();
        host.deliver();
        return controller;
    }

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    /**
     * Returns true if a progress view other than the seek bar is shown.
     */
    private static boolean progressShown(View view) {
        // SeekBar extends ProgressBar and is excluded so the player's seek bar is not counted;
        // isShown also requires every ancestor to be visible.
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        // Searches children depth first and stops at the first shown progress view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theExpandedPlaylistIsSavedAndLoadedBackTheSame() {
        ActivityController<Audio469267> first = start();
        // First start: no file exists, so the playlist is expanded and then saved.
        assertEquals("[PLAYLIST_NOT_LOADED/NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                events.toString());
        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.deliver();
        // Stopping the screen after selecting row 2 saves the playlist with that current index.
        first.pause().stop();
        host.deliver();
        Playlist saved = Audio469267_PlaylistManager.getCurrentPlaylist();
        events.clear();

        start();
        // A second start loads the file without expanding, then saves again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        Playlist loaded = Audio469267_PlaylistManager.getCurrentPlaylist();
        // A new object with equal contents, including current index 2 from the tapped row.
        assertTrue(loaded != saved);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.key, loaded.key);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aFileOlderThanADayIsExpandedAgain() throws Exception {
        start().pause().stop();
        host.deliver();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()),
                StandardCharsets.UTF_8));
        // Two days back from now; 86400000 ms is one day, so the file counts as stale.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        events.clear();

        start();
        assertEquals("[PLAYLIST_NOT_LOADED/STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                events.toString());
    }

    @Test
    public void aMissingNameOrUnreadableFileIsALoadingError() throws Exception {
        // An empty file name is reported as an error broadcast, not as a playlist that was not
        // loaded.
        app.startService(Audio469267_PlaylistManager.getLoadIntent(app, ""));
        host.deliver();
        assertEquals("[ERROR/ERROR_LOADING]", events.toString());
        events.clear();

        // Truncated JSON fails to parse; the manager reports ERROR_LOADING and then expands a new
        // playlist, so only the first two events are checked.
        Files.write(file().toPath(), "{\"timestamp\": 1, \"items\": [".getBytes());
        start();
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", events.get(0));
        assertEquals("PLAYLIST_EXPANDED", events.get(1));
    }

    @Test
    public void refreshShowsTheProgressViewWhileExpanding() {
        Audio469267 activity = start().get();
        View decor = activity.getWindow().getDecorView();
        assertFalse(progressShown(decor));
        events.clear();
        // The progress view appears as soon as refresh is clicked, before deliver runs the
        // expansion, and is hidden after it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(progressShown(decor));
        host.deliver();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertFalse(progressShown(decor));
    }

    @Test
    public void aRestartReloadsTheSavedPlaylist() {
        ActivityController<Audio469267> controller = start();
        controller.pause().stop();
        host.deliver();
        events.clear();
        // The same activity is restarted rather than built anew, and it still loads the saved
        // playlist.
        controller.restart().start().resume();
        host.deliver();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertNotNull(Audio469267_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheManagersLoadsAndExpansions() {
        // Cancel is queued before the load and delivered first; the load that follows then reports
        // CANCELLED_LOADING.
        Intent cancel = new Intent(Audio469267_PlaylistManager.ACTION_CANCEL, null, app,
                Audio469267_PlaylistManager.class);
        app.startService(cancel);
        app.startService(Audio469267_PlaylistManager.getLoadIntent(app, FILE));
        host.deliver();
        assertEquals("[ERROR/CANCELLED_LOADING]", events.toString());
    }
}
