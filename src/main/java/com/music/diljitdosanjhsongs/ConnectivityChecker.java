package com.music.diljitdosanjhsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The application context is registered by
 * the screen's first check (Playlist.isExpandable) and by the cache service when it starts.
 */
public final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    /**
     * Remembers the application context used by {@link #isConnected()}.
     */
    static void register(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns true if a network is connected; false with none, or before any context is registered.
     */
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
