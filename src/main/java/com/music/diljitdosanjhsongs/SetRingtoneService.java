/*
 * Handles each intent in turn on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from extras. setSound copies the track's bytes, from an asset or a
 * URL, into the public folder for that type. It then adds the copy to the media store with the
 * matching flag and makes that row the default. The outcome goes out as one local broadcast,
 * RINGTONE_SET or ERROR, with the exception's message.
 */
package com.music.diljitdosanjhsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public folder of a sound type, adds it to the media store and makes it
 * the device's default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.music.diljitdosanjhsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra gives TYPE_RINGTONE, and any value other than notification or alarm also
        // takes setSound's default branch, so it is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    String.valueOf(e.getMessage()));
        }
        // Because the intent carries CATEGORY_DEFAULT, only receivers whose filters list that
        // category match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory passes; otherwise mkdirs must succeed, so a folder that can't be
        // made stops the work before any file is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy is named from the item's URI, and a file of that name in the folder is
        // overwritten.
        File file = new File(dir, AudioItem.getFileName(item.uri));
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The size is read after the try block has closed both streams, so it is the full copied
        // length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        // This line is reached only after insert returned a row URI, so the default always names
        // an entry that was added.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a non-empty folder, e.g. "songs", an asset uri "a.mp3" opens "songs/a.mp3";
            // with none it opens "a.mp3". Any other item is opened as a URL.
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
