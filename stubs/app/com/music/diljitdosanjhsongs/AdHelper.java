/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the content ad
 * layout stays empty.
 */
package com.music.diljitdosanjhsongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would load a content ad into the layout; the stand-in leaves it empty.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        // No ad service here
    }

    /**
     * Would refresh the ads after the activity restarts; the stand-in has none.
     */
    static void onActivityRestart() {
        // No ad service here
    }
}
