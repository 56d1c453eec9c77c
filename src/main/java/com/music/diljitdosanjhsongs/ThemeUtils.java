package com.music.diljitdosanjhsongs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the color a theme attribute resolves to, following a reference to a color or color
     * state list; 0 when the attribute is not set.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * Returns the resource id a theme attribute refers to; 0 when it refers to none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * Returns a context with the given theme laid over the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Returns the theme's primary text color, the color drawn on its backgrounds.
     */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the color with the theme's disabled alpha, for things that are off.
     */
    public static int getSecondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.3f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
