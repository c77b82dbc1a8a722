/*
 * Runnable holding no item that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class TrackInfoNoItemTask implements Runnable {
    final Radio238974 radio;

    TrackInfoNoItemTask(Radio238974 radio) {
        this.radio = radio;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
            android.widget.Toast.LENGTH_LONG).show();
    }
}
