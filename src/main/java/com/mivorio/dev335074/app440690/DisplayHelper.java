package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display measures that ColumnGridLayoutManager sizes its columns by.
 */
public class DisplayHelper {

    /** The width in px that column counts are meant for: the display's shorter side, its portrait width. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** Columns are added only where the display is wider than that, as in landscape. */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
