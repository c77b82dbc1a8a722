package com.mivorio.dev335074.app440690;

final class Radio238973$15 implements StreamInfoTask.PlaybackListener {
   final Radio238973 this$0;
   final AudioItem val$a;

   Radio238973$15(Radio238973 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(MediaTrack track) {
      Radio238973.access$3100(this.this$0, this.val$a, track);
   }

   @Override
   public final void onError(String html, int code) {
      // The HTML is kept only for codes -3 and -1; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
