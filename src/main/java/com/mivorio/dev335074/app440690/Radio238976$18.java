/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio238976$18 implements Runnable {
    final Radio238976 this$0;

    Radio238976$18(Radio238976 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
