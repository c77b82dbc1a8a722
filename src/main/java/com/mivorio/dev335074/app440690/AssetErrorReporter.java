/*
 * Shows the track-info dialog for an item whose tags couldn't be read, filling it from the item's
 * own title and description and blanking the rest.
 */
package com.mivorio.dev335074.app440690;

final class AssetErrorReporter implements Runnable {
   final Radio238973 radio;
   final AudioItem item;

   AssetErrorReporter(Radio238973 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      // Fields the item has no value for are set to empty strings.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Views refresh only once every field is set, so the dialog opens with these values.
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      // The label separates this fallback from the metadata path.
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
