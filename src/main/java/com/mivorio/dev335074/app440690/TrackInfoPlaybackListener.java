package com.mivorio.dev335074.app440690;

final class TrackInfoPlaybackListener implements StreamInfoTask.PlaybackListener {
  final Radio238977 radio;
  final AudioItem item;
  
  TrackInfoPlaybackListener(Radio238977 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(MediaTrack track) {
    this.radio.showTrackInfo(this.item, track);
  }
  
  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 record the uri as lastBadHtml. Every other error code is ignored
    // here.
    if (code == -3 || code == -1)
      this.radio.lastBadHtml = uri;
  }
}
