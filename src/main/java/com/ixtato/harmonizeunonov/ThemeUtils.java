package com.ixtato.harmonizeunonov;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. 0 is never a valid
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the context's theme gives, or -1. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Only a plain colour int counts. A reference to a colour state list, or any other type,
        // gives -1.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** A theme made of the context's resources and the given style. */
    public static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force true, the style's values replace any that are already set in the theme.
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // -1 is also the colour 0xFFFFFFFF, so an opaque white text colour looks the same as a
        // miss.
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray is recycled in finally, so it goes back to the pool even if getColor
        // throws.
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // For a colour state list this returns its default colour. The fallback is used when
            // the attribute is unset.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
