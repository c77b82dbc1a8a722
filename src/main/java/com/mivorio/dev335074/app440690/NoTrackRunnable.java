/*
 * Runs as a task for a Radio238977 screen and reports to the user that no track info could be
 * obtained.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
  final Radio238977 radio;
  
  /**
   * The screen is both the dialog's owner and the toast's context.
   */
  NoTrackRunnable(Radio238977 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Removes dialog 3 and shows a long toast instead.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
