package com.mivorio.dev335074.app440690;

import android.widget.Toast;

final class MissingItemReporter implements Runnable {
   final Radio238973 this$0;

   MissingItemReporter(Radio238973 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
