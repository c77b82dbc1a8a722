/*
 * Once metadata arrives, fills Radio238977's track-info fields from the AudioItem's title and
 * description plus the artist, album and year from the metadata. It then removes dialog 3, shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev335074.app440690;

final class TrackInfoMetadataCallback implements MetadataListener {
  TrackInfoMetadataCallback(Radio238977 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null metadata leaves artist, album and year as empty strings, the same result the fallback
    // runnable gives.
    if (metadata != null) {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    } 
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.saveScroll();
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
  
  final Radio238977 radio;
  
  final AudioItem item;
}
