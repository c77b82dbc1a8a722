/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class Radio167250$18
  implements Runnable
{
  final Radio167250 owner;
  
  Radio167250$18(Radio167250 radio)
  {
    owner = radio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
