/*
 * Callback that, when track metadata arrives, removes dialog 3, clears the radio's trackInfo
 * fields and refills them, then shows dialog 2 and logs a MediaMetadata detail. Title and
 * description always come from item. Artist, album and year come from the metadata, or are left
 * blank when it is null.
 */
package com.mivorio.dev335074.app440690;

final class Radio238975$16 implements MetadataListener {
  final Radio238975 radio;
  final AudioItem item;

   Radio238975$16(Radio238975 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
    radio.removeDialog(3);
   radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if(metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    } else { 
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
    Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
  }
  
}
