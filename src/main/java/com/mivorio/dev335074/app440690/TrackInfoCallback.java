/*
 * Fills the radio's track-info fields from the item and the loaded metadata, then refreshes the
 * views and shows dialog 2 in place of dialog 3, logging an analytics event.
 */
package com.mivorio.dev335074.app440690;

final class TrackInfoCallback implements MetadataListener {
   final Radio238973 radio;
   final AudioItem item;

   TrackInfoCallback(Radio238973 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      if(metadata != null) {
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
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
