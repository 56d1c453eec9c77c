package com.music.diljitdosanjhsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout, the toolbar and its title, and the Up button when a
 * parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent activity exists among the app's screens.
     */
    public static class ParentReachability {
        /**
         * Returns true if getParentClassNamesArray names a screen other than this one.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] classes = activity.getParentClassNamesArray();
            if (classes == null) {
                return false;
            }
            String self = activity.getClass().getName();
            String packageName = activity.getPackageName();
            for (String name : classes) {
                if (!self.equals(packageName + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the subclass looks up its views
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once the subclass has inflated its views. The toolbar has one fixed color here;
        // -1 keeps the theme's title color.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the toolbar title.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu set up by the subclass.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
        // The ad stand-in needs no preparation
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and title colors once they are known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();
}
