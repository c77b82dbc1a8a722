package com.mivorio.dev335074.app440690;

final class TrackInfoFallbackRunnable implements Runnable {
  final Radio238977 radio;
  
  final AudioItem item;
  
  TrackInfoFallbackRunnable(Radio238977 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Shows the track-info dialog with only title and description. Artist, album, year and
    // shoutcast are cleared so no earlier track's values remain.
    this.radio.removeDialog(3);
    Radio238977.access$5200(this.radio);
    Radio238977.access$5400(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio238977.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
