package com.mivorio.dev335074.app440690;

import android.util.Log;

/**
 * Stand-in for the outside analytics service: no network. Events are only written to the log.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", "event " + category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String detail) {
        Log.i("Analytics", "detail " + category + " / " + action + " / " + detail);
    }
}
