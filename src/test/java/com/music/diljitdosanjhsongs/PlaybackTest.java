/*
 * Robolectric tests of AudioService as the Audio469267 screen controls it: row taps, the play,
 * pause, next and previous buttons, the seek bar, track completion under the repeat and shuffle
 * modes, playing from another playlist by intent, and a track that fails to open. ServiceHost
 * makes every track 2000 ms long, so tests reach a track's end by advancing the main looper clock
 * past it. Each helper that causes a UI action ends with host.deliver, because the screen reaches
 * the service through started intents that run only when delivered. The service field is the
 * instance the host created when registering binders, so it is the one the screen drives.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest {
    private ServiceHost host;
    private Audio469267 activity;
    private AudioService service;

    @Before
    public void open() {
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio469267.class).setup().get();
        host.deliver();
        service = host.service(AudioService.class);
    }

    /**
     * Taps a row by child position and delivers the play intent that the tap starts.
     */
    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper clock by millis, running the progress ticks and completion
     * callbacks due in that span, then delivers any intents they started.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
    }

    @Test
    public void tapPlaysTheTrackAndShowsItsTitleAndPause() {
        tapRow(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        // The 2000 ms track length is shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        playFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would report it; the service
        // then seeks to 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.deliver();
        assertEquals(1500, service.getPosition());
        // 1500 ms still shows 0:01, so the display truncates to whole seconds; rounding half up
        // would show 0:02.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(1);
        playFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(visible(R.id.play));
        // After 500 ms in pause the current time is invisible, the off phase of its blink.
        playFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming continues from the paused position, at least the 1000 ms played, rather than
        // restarting.
        assertTrue(service.getPosition() >= 1000);
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        // Previous on the first track stays on it instead of wrapping to the last.
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        // Stop is a toolbar menu item; deliver lets the resulting intent reach the service.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Row 3 lasts 2000 ms like every track, so 2100 ms passes its end; under the starting
        // repeat mode playback stops and the title is cleared.
        tapRow(3);
        playFor(2100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        // The first click on the repeat indicator selects repeating the current song, and the
        // second selects repeating all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        playFor(2100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Morning Tone", service.getNowPlayingText());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With repeat all, finishing the last track (index 3) wraps to track 0.
        tapRow(3);
        playFor(2100);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleFollowsTheShuffleOrderAndModesAreRestored() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(0);
        Playlist playlist = service.getPlaylist();
        // Next follows shuffleOrder, not list order, wrapping modulo the 4 tracks; with
        // shuffleOrder [2, 0, 3, 1], track 0 sits at position 1 and next plays shuffleOrder[2] =
        // 3.
        int position = playlist.shuffleOrder.indexOf(0);
        click(R.id.next);
        assertEquals(playlist.shuffleOrder.get((position + 1) % 4).intValue(),
                playlist.getCurrentIndex());

        // A second screen on the same host; playback started from it must keep the shuffle and
        // repeat modes set earlier.
        Audio469267 restarted = Robolectric.buildActivity(Audio469267.class).setup().get();
        host.deliver();
        ((RecyclerView) restarted.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.deliver();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilTheManagerLoadsIt() {
        // Gives the service an empty playlist with another id, so the play intent names a playlist
        // the service does not hold.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        // Track index 1, the target playlist id, and a PendingIntent that starts the manager's
        // load of the saved file; the service fires it and plays once that playlist arrives.
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.music.diljitdosanjhsongs.extra.TRACK_INDEX", 1)
                .putExtra("com.music.diljitdosanjhsongs.extra.PLAYLIST_ID",
                        "Audio469267/playlist_0")
                .putExtra("com.music.diljitdosanjhsongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(activity, 1, Audio469267_PlaylistManager
                                .getLoadIntent(activity, "Audio469267_playlist.json"), 0));
        activity.startService(play);
        host.deliver();
        assertEquals("Audio469267/playlist_0", service.getPlaylist().id);
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilTheManagerExpandsIt() {
        // Deleting the file saved during setup makes the manager expand the playlist instead of
        // loading it; the same steps and checks then run again.
        assertTrue(activity.getFileStreamPath("Audio469267_playlist.json").delete());
        playForAnotherPlaylistWaitsUntilTheManagerLoadsIt();
    }

    @Test
    public void aTrackThatFailsToOpenShowsTheErrorAndStops() {
        // Opening this source throws IOException; row 2 plays from it.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource("http://example.com/audio/evening.ogg"),
                new IOException("unreachable"));
        tapRow(2);
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(visible(R.id.play));
    }
}
