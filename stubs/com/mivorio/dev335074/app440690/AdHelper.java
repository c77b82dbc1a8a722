package com.mivorio.dev335074.app440690;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: no network, no ads. The ad container stays empty and the
 * calls are only written to the log.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        Log.i("AdHelper", "content ad for " + activity.getClass().getSimpleName());
    }

    public static void reset() {
        Log.i("AdHelper", "reset");
    }
}
