/*
 * Callback that passes a finished media track, together with the stored item, to the radio's
 * onMediaTrackReady. On an error it keeps the partial HTML in radio.lastBadHtml only for codes -3
 * and -1 and ignores every other code.
 */
package com.mivorio.dev335074.app440690;

final class Radio238975$15 implements StreamInfoTask.PlaybackListener {
  final Radio238975 radio;
  final AudioItem item;

   Radio238975$15(Radio238975 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
   @Override
   public final void onTrackReady(MediaTrack mediaTrack) {
    radio.onMediaTrackReady(item, mediaTrack);
  }
  
   @Override
   public final void onError(String partialHtml, int errorCode) {
    // Keep the partial response for these error codes
    switch(errorCode) {
      case -3:
      case -1:
        radio.lastBadHtml = partialHtml;
    }
  }
  
}
