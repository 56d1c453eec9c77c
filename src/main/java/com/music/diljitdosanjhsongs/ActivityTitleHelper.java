package com.music.diljitdosanjhsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up activity titles from the manifest.
 */
public final class ActivityTitleHelper {
    private ActivityTitleHelper() {
    }

    /**
     * Returns the manifest label of the activity at the index of activity_000_classes, or the
     * application's label when the index or the activity is unknown.
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
