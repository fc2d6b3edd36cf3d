package com.lorreVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Context obtainTheme(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour, used for the active icons and texts. */
    public static int getIconColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The active colour dimmed by the theme's disabled alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            return activeColor;
        int alpha = Math.round(Color.alpha(activeColor) * value.getFloat());
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getAttributeColor(context, attr, 0);
    }

    private static int getAttributeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
