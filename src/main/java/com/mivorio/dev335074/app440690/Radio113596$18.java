/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio113596$18 implements Runnable {
    final Radio113596 this$0;

    Radio113596$18(Radio113596 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
