package com.mivorio.dev335074.app440690;

final class TrackInfoMetadataCallback implements MetadataCallback {
  TrackInfoMetadataCallback(Radio238977 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // Dialog 3 is removed before dialog 2 is shown with the new track fields.
    this.radio.removeDialog(3);
    Radio238977.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    // Null metadata clears artist, album and year, so values from a previous track are not shown.
    if (metadata != null) {
      this.radio.trackArtist = metadata.artist;
      this.radio.trackAlbum = metadata.album;
      this.radio.trackYear = metadata.year;
    } else {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    } 
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio238977.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio238977.access$5400(this.radio);
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
  
  final Radio238977 radio;
  
  final AudioItem item;
}
