package com.music.diljitdosanjhsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: it runs the services that the app
 * starts and binds, one instance per class, and idles the main looper.
 */
final class ServiceHost {
    /**
     * Length the stand-in decoder gives every track.
     */
    static final int TRACK_MILLIS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    final MediaStoreProvider mediaStore;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        // A new process: nothing that earlier tests left in the app's static fields remains
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio469267_PlaylistManager.setCurrentPlaylist(null);
        // The phone has mounted storage and a media store
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // Background tasks run where they are started; their results still come through the
        // main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's media player is the decoder: every track lasts TRACK_MILLIS
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Robolectric answers a bind by the intent's action and component, so each bind intent
        // of the app gets its service's binder
        bindable(AudioService.class, "com.music.diljitdosanjhsongs.audio.action.START");
        bindable(AudioService.class, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "com.music.diljitdosanjhsongs.AudioCache.action.START");
    }

    /**
     * The phone's media store: it keeps the rows inserted and answers their audio type.
     */
    static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            return new MatrixCursor(new String[]{"_id"});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /**
     * Returns the running service of the class, creating it on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls);
            controller.create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every started intent to its service until none is left, letting the services'
     * worker threads and the main looper finish between them.
     */
    void deliver() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = service(cls);
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
