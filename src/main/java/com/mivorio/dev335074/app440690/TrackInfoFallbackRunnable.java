/*
 * Fills Radio238977's track-info fields from the AudioItem alone, taking its title and description
 * and blanking artist, album, year and shoutcast. It then removes dialog 3, shows dialog 2 and
 * logs an analytics event tagged as an AssetFileDescriptor error.
 */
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
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.saveScroll();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.resetTrackInfoScroll();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
