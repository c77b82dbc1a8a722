package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the toolbar colours.
 */
public class ThemeUtils {

    /** The resource a theme attribute points to, or 0 when the theme lacks it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /** The colour a theme attribute gives, or fallback when the theme lacks it. */
    public static int getColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        return value.resourceId != 0 ? AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }
}
