package com.mivorio.dev335074.app440690;

import android.content.Context;

/**
 * The app's name for share texts. The screens keep the id from getAppNameId and hand it back
 * to getAppName.
 */
public class AppInfo {

    /** The resource id of the app's name. */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
