/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast. It fills the track fields rather than the trackInfo fields, sets them after
 * prepareTrackInfoDialog has run, and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev335074.app440690;

final class Radio238975$17 implements Runnable {
  final Radio238975 radio;
  final AudioItem item;

   Radio238975$17(Radio238975 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
   @Override
   public final void run() {
     radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  
}
