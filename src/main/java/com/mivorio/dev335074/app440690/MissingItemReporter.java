/*
 * A Runnable that takes the radio screen's dialog 3 away and then tells the user, in a long toast,
 * that track info could not be found.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class MissingItemReporter implements Runnable {
   final Radio238973 radio;

   MissingItemReporter(Radio238973 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
