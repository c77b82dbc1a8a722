package com.mivorio.dev335074.app440690;

final class StreamInfoCallback implements StreamInfoTask.PlaybackListener {
   final Radio238973 radio;
   final AudioItem item;

   StreamInfoCallback(Radio238973 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(MediaTrack track) {
      this.radio.showTrackInfo(this.item, track);
   }

   @Override
   public final void onError(String uri, int code) {
      // The uri is kept only for codes -3 and -1; other codes are ignored.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = uri;
      }

   }
}
