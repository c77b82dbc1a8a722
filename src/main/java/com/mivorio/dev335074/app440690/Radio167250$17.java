/*
 * Shows the track-info dialog for one item with artist, album, year and shoutcast left blank and
 * the title and description taken from the item, then logs the event under an error label. Unlike
 * the metadata listener, it refreshes the dialog before the fields are set.
 */
package com.mivorio.dev335074.app440690;

final class Radio167250$17
  implements Runnable
{
  final Radio167250 owner;
  final AudioItem item;
  
  Radio167250$17(Radio167250 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    owner.refreshTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.bindTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
