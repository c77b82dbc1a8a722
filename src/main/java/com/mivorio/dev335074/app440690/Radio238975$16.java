package com.mivorio.dev335074.app440690;

final class Radio238975$16 implements MetadataCallback {
  final Radio238975 radio;
  final AudioItem item;

   Radio238975$16(Radio238975 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
    // A null metadata clears artist, album and year rather than leaving the previous track's
    // values. The Shoutcast field is always cleared.
    radio.removeDialog(3);
   radio.setFadingVariables();
    radio.trackTitle = item.title;
    if(metadata != null) {
      radio.trackArtist = metadata.artist;
      radio.trackAlbum = metadata.album;
      radio.trackYear = metadata.year;
    } else { 
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    // This runs after every track field is assigned.
    radio.setCurrentTrackMetadataDescription();
    radio.showingTrackInfo = true;
    radio.setFlippingVariables();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
  
}
