/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio238975$18 implements Runnable {
  final Radio238975 radio;

   Radio238975$18(Radio238975 radio) {
    this.radio = radio;
  }
  
   @Override
   public final void run() {
   radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
