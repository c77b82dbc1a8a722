package com.mivorio.dev335074.app440690;

final class TrackInfoCallback implements MetadataListener {
   final Radio238973 this$0;
   final AudioItem val$a;

   TrackInfoCallback(Radio238973 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$a.title;
      // Missing metadata blanks these fields so values from an earlier track are not shown.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // This path never has stream details, so the shoutcast field is always cleared.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      // All fields are set before the dialog is shown, so it displays the new values.
      this.this$0.showDialog(2);
      // The analytics label records that the info came from media metadata.
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
