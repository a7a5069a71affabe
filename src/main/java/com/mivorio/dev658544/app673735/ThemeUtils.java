/*
 * A context wrapped by getThemedContext makes the colour readers resolve against that theme
 * instead of the caller's. Each colour reader goes through one private reader of a single
 * attribute, with a fallback colour that is black unless the caller passes one.
 */
package com.mivorio.dev658544.app673735;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style or theme that a theme attribute names; 0 when it is unset.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource id; a false return means the theme has no value for it.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Context themed, int defaultColor) {
        return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // getColor gives defaultColor when the attribute has no value; recycle returns the array
        // to its pool, so it must come after the read.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
