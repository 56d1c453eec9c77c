/*
 * Stand-in for a shortened name of the support library's MenuItemCompat: b shows and a hides a
 * menu item's action view, handing on to the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Shows the item's action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Hides the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
