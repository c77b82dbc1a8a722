/*
 * Fills the owner's track-info fields for one item from loaded metadata, then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev335074.app440690;

final class Radio167250$16
  implements MetadataListener
{
  final Radio167250 owner;
  final AudioItem item;
  
  Radio167250$16(Radio167250 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    owner.trackInfoTitle = item.title;
    // Without metadata, artist, album and year become empty strings rather than null; title and
    // description always come from the item itself.
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.bindTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoDialog();
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
