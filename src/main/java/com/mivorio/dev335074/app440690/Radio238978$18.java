/*
 * Runnable that closes dialog 3 and shows the unable-to-get-track-info message as a toast.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio238978$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, com.mivorio.dev335074.app440690.R.string.unable_to_get_track_info, 1).show();
    }

    Radio238978$18(Radio238978 radio1)
    {
        super();
        radio = radio1;
    }

    final Radio238978 radio;
}
