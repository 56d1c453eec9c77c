/*
 * A single test drives the app end to end and only prints what it sees; it has no assertions, so
 * it fails only on an exception. host.deliver() is called after launch, after the row tap and
 * after the ringtone pick, each time before the screen is read. The playlist manager's broadcasts
 * are gathered into one line. print reads rows, track times and visible controls through view ids.
 * copyFiles moves the files directory in from target/device at the start and back out at the end.
 */
package com.music.diljitdosanjhsongs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import shoutcast.ShoutcastServer;

/**
 * The app's start: launches the launcher activity as a launcher would, prints what the screen
 * shows, writes target/screen.png, taps the first row and prints the screen again, then shows
 * the Track Info of the live stream, pointed at the SHOUTcast stand-in on this machine, and sets
 * the second track as the ringtone. The app's private files are kept in target/device between
 * runs, as a phone keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * A relative path, so it resolves against the directory the test runs from.
     */
    private static final File DEVICE_FILES = new File("target/device/files");

    @Test
    public void start() throws Exception {
        // Restoring happens before any activity or service exists so they find the last run's
        // files; on a first run the folder is missing and nothing is copied.
        copyFiles(DEVICE_FILES, RuntimeEnvironment.getApplication().getFilesDir());
        ServiceHost host = new ServiceHost();
        // Each received action adds its last dot-separated part, e.g. an action ending in
        // broadcast.PLAYLIST_LOADED appends " PLAYLIST_LOADED".
        final StringBuilder managerEvents = new StringBuilder("Playlist manager:");
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio469267_PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        // Needed because the broadcasts carry CATEGORY_DEFAULT and match only filters that list
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        managerEvents.append(' ').append(action.substring(action.lastIndexOf('.') + 1));
                    }
                }, filter);
        // The launcher activity is found through the package manager from the MAIN/LAUNCHER query,
        // and the first match is used.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // The explicit class is set on the same intent, so the activity gets the MAIN/LAUNCHER
        // intent as it would from a launcher.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before they are read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Delivered before the events line is printed, so the line includes what the launch
        // caused.
        host.deliver();
        System.out.println(managerEvents);
        print(activity);
        screenshot(activity, new File("target/screen.png"));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The tap and its printout are skipped when no row is laid out.
        if (list.getChildCount() > 0) {
            System.out.println("== tap row 1");
            list.getChildAt(0).performClick();
            host.deliver();
            print(activity);
        }
        // The server is open only while the Track Info item is picked and the main looper idled;
        // the dialog's fields are read after it closes.
        try (ShoutcastServer radio = new ShoutcastServer(32, 128, "Evening Show")) {
            // The live stream's reserved address is pointed at the stand-in server here
            Audio469267_PlaylistManager.getCurrentPlaylist().items.get(3).uri = radio.streamUrl();
            System.out.println("== Track Info of row 4, " + radio.streamUrl());
            // Row 4's context menu is built straight from its view, and item 0 is chosen as if
            // tapped.
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            list.getChildAt(3).createContextMenu(menu);
            activity.onContextItemSelected(menu.getItem(0));
            // Idling runs what was posted to the main looper while the server is still open.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only fields left visible are printed, so a hidden section of the dialog prints nothing.
        Dialog trackInfo = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = trackInfo.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                System.out.println(field.getText());
            }
        }
        System.out.println("== Set as Ringtone, row 2, with storage access granted");
        // The permission is granted before the row menu is built, so the app sees it as already
        // held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(activity);
        list.getChildAt(1).createContextMenu(rowMenu);
        for (int i = 0; i < rowMenu.size(); i++) {
            // Items are matched by title rather than position, so every item titled Set as
            // Ringtone is chosen wherever it sits.
            if ("Set as Ringtone".contentEquals(rowMenu.getItem(i).getTitle())) {
                activity.onContextItemSelected(rowMenu.getItem(i));
            }
        }
        host.deliver();
        // Both the system default and host.mediaStore.rows are printed, so the inserted row can be
        // compared with the default URI.
        System.out.println("Default ringtone: " + RingtoneManager.getActualDefaultRingtoneUri(
                activity, RingtoneManager.TYPE_RINGTONE) + " " + host.mediaStore.rows);
        // Copying back last lets the next run start from the files this run left.
        copyFiles(RuntimeEnvironment.getApplication().getFilesDir(), DEVICE_FILES);
    }

    /**
     * Idles the main looper first so pending work shows in the views. It prints one line per
     * laid-out row, marking a row whose title typeface is bold, then the track line and the
     * visible controls.
     */
    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(android.R.id.text1);
            System.out.println("Row " + (i + 1) + ": " + title.getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText()
                    + (title.getTypeface() != null && title.getTypeface().isBold()
                    ? "  (marked)" : ""));
        }
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        StringBuilder buttons = new StringBuilder("Controls:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause,
                R.id.next, R.id.indicator_repeat}) {
            ImageButton button = activity.findViewById(id);
            // Only visible buttons are listed, by content description, so the line shows which of
            // play and pause the screen offers.
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(buttons);
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB bitmap and writes it as PNG, where
     * the quality 100 has no effect; a zero width or height would make createBitmap throw.
     */
    private static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
    }

    /**
     * Copies only the plain files directly inside from, replacing same-named files in to;
     * subfolders are skipped, and when from is missing or not a folder listFiles gives null and
     * nothing, not even to, is created.
     */
    private static void copyFiles(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
