/*
 * Fills the Radio113594 track info fields from the audio item alone, blanking artist, album, year
 * and Shoutcast, then refreshes the views, shows dialog 2 and records an analytics event for the
 * failed fetch.
 */
package com.mivorio.dev335074.app440690;

/** Shows the track info without metadata when fetching it failed. */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio113594 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio113594 _radio, AudioItem _item)
	{
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissLoadingState();
		radio.notifyTrackInfoChanged();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";

		radio.infoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
