/*
 * Robolectric tests of the Audio469267 playlist screen: its rows, the long-press context menu, and
 * the two share paths. Each test creates a new ServiceHost before building the activity, so static
 * state is reset and the app's service binds are answered. It then delivers the started service
 * intents, which fills the list before anything is asserted. The fixed screen size gives the
 * recycler a fixed layout, in which the tests expect all four rows to exist as children. Shares
 * are read back through sharedText, which accepts only a plain-text ACTION_SEND intent.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AudioPlaylistScreenTest {
    /**
     * Created before the activity because its constructor clears static state and registers the
     * binders the activity binds to during setup.
     */
    private ServiceHost host;
    private Audio469267 activity;

    @Before
    public void open() {
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio469267.class).setup().get();
        // Runs the intents the activity started during setup and idles the main looper; without it
        // the recycler would still be empty.
        host.deliver();
    }

    /**
     * Looked up on every call; rows are reached by child position, which matches the track index
     * only while every row is on screen.
     */
    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String sharedText() {
        // Takes the oldest started activity off Robolectric's queue, so each share must be read
        // once and in order, or a later call returns an earlier share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithOneRowPerTrack() {
        assertEquals("Songs", activity.getTitle().toString());
        // Four tracks are expected, with the live stream as the last row.
        assertEquals(4, list().getChildCount());
        View row = list().getChildAt(3);
        assertEquals("Live Radio", ((TextView) row.findViewById(android.R.id.text1)).getText());
        assertEquals("A live internet radio stream",
                ((TextView) row.findViewById(android.R.id.text2)).getText());
        // Before anything plays, the now-playing title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void longPressOffersTheRowActionsAndShareSendsTheTrack() {
        // Returns true only if the long click was handled, here by opening the context menu as a
        // dialog whose list entries are the MenuItem objects.
        assertTrue(list().getChildAt(2).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        assertEquals("[Track Info, Set as Ringtone, Set as Notification Sound, "
                + "Set as Alarm Sound, Share]", titles.toString());
        // Position 4 is Share, the last of the five items; the text is "Listening to " followed by
        // row 2's title and its source.
        shadowOf(items).performItemClick(4);
        assertEquals("Listening to Remote Track http://example.com/audio/evening.ogg",
                sharedText());
    }

    @Test
    public void withoutAPhoneRadioNoRingtoneIsOffered() {
        // PHONE_TYPE_NONE makes the telephony service report no phone radio.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Builds the menu directly from the row so items and groups can be checked without a
        // dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(0).createContextMenu(menu);
        // Four items are the five of the long-press menu without the ringtone entry; group 1 holds
        // the ringtone action.
        assertEquals(4, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == 1);
        }
    }

    @Test
    public void toolbarShareSendsThePlayingTrackOrTheScreenTitle() {
        // With nothing playing, the share text falls back to the screen title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Songs", sharedText());
        list().getChildAt(1).performClick();
        // Lets AudioService handle the play intent so the now-playing text is set before the
        // second share.
        host.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", sharedText());
    }
}
