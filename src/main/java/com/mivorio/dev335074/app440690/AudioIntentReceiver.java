/*
 * Receives broadcasts but ignores every intent it is given.
 */
package com.mivorio.dev335074.app440690;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
