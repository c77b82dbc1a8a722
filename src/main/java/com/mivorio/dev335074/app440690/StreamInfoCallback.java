package com.mivorio.dev335074.app440690;

final class StreamInfoCallback implements StreamInfoTask.PlaybackListener {
   final Radio238973 this$0;
   final AudioItem val$a;

   StreamInfoCallback(Radio238973 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(MediaTrack track) {
      this.this$0.showTrackInfo(this.val$a, track);
   }

   @Override
   public final void onError(String html, int code) {
      // The HTML is kept only for codes -3 and -1; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
