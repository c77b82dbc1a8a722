/*
 * Forwards the track metadata for one AudioItem to Radio167250.showTrackInfo, and on error codes
 * -1 or -3 stores the raw response text in the owner's lastBadHtml.
 */
package com.mivorio.dev335074.app440690;

final class Radio167250$15
  implements MediaCallbacks.Listener
{
  final Radio167250 owner;
  final AudioItem item;
  
  Radio167250$15(Radio167250 radio, AudioItem audioItem)
  {
    owner = radio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata2 metadata)
  {
    owner.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    if ((errorCode == -1) || (errorCode == -3)) {
      owner.lastBadHtml = response;
    }
  }
}
