/*
 * Tests of making a track the ringtone, notification or alarm sound from its row's context menu.
 * The flow first asks, through a dialog and the settings screen, for permission to change system
 * settings, then requests storage permission. Only then does it start a service that copies the
 * track's asset into the public folder for that sound type, adds a media store row and makes it
 * the default sound. open starts each test with settings writing refused; select opens the row's
 * menu and picks the first item of a group (1 ringtone, 2 notification, 3 alarm), and allow
 * answers the prompts as a user would.
 */
package com.music.diljitdosanjhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio469267 activity;

    @Before
    public void open() {
        host = new ServiceHost();
        // Refused before the activity exists, so the first sound request always shows the
        // write-settings dialog.
        setCanWrite(false);
        activity = Robolectric.buildActivity(Audio469267.class).setup().get();
        host.deliver();
    }

    private void select(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's menu through the activity's own method, with no view or dialog
        // involved.
        activity.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.deliver();
                return;
            }
        }
        // Reached when the group has no item, for example when the menu leaves one out.
        throw new AssertionError("no item of group " + group);
    }

    /**
     * Sets what the settings screen's switch for changing system settings allows.
     */
    private void setCanWrite(boolean allowed) {
        // Sets the app-op mode for writing settings, which the platform's write-settings check
        // reads.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the write-settings dialog and the settings screen, then the storage permission
     * request, as a user would.
     */
    private void allow(boolean storage) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's click handler, which opens the settings screen for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Set before the result arrives, as it would be after the user turned the switch on.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        if (storage) {
            // Granted before the callback so that a permission check made inside the callback
            // agrees with the result passed.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{storage ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED});
        // Delivers the service the activity starts once storage is granted, which writes the copy
        // and the default sound.
        host.deliver();
    }

    private static long assetSize(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // Skipping to the end returns the number of bytes skipped, which is the asset's size.
            return in.skip(Long.MAX_VALUE);
        }
    }

    @Test
    public void eachTypeMakesTheTrackTheDefaultSound() throws Exception {
        int[][] cases = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION},
                {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < cases.length; i++) {
            // allow left writing allowed; refusing it again makes each case go through the dialog.
            setCanWrite(false);
            // Row 1 is Evening Tone, whose asset is tone_e.ogg.
            select(cases[i][0], 1);
            allow(true);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, cases[i][1]);
            assertTrue(String.valueOf(sound), sound.toString().contains("media/external/audio"));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
                    "tone_e.ogg");
            assertEquals(assetSize("audio/tone_e.ogg"), copy.length());
        }
        // The third inserted row belongs to the third case, the alarm.
        ContentValues row = host.mediaStore.rows.get(2);
        assertEquals("Evening Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        select(2, 0);
        allow(false);
        // With storage denied, no copying service is started and no default is set.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cancellingTheWriteSettingsDialogClearsTheRequest() {
        select(1, 0);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        setCanWrite(true);
        // The result arrives with writing now allowed, yet no storage request follows, because
        // cancelling the dialog dropped the pending request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aLiveStreamIsRefusedWithItsMessage() {
        setCanWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are already granted, so the refusal comes from the track being a live
        // stream; row 3 as the alarm gets a toast and no service.
        select(3, 3);
        assertEquals("A live stream can't be set as the alarm sound",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
