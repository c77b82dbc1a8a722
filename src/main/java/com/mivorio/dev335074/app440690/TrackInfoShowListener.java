/*
 * Once metadata arrives, closes dialog 3 and the loading state, copies the item's title and
 * description plus the metadata's artist, album and year into Radio113594, refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev335074.app440690;

/**
 * Shows the track info once the metadata has been fetched.
 */
final class TrackInfoShowListener implements MetadataListener
{
	final Radio113594 radio;
	final AudioItem item;

	TrackInfoShowListener(Radio113594 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.dismissLoadingState();
		radio.infoTitle = item.title;
		// A null result still shows the dialog, with blank fields rather than values left from an
		// earlier track.
		if (metadata != null)
		{
			radio.infoArtist = metadata.artist;
			radio.infoAlbum = metadata.album;
			radio.infoYear = metadata.year;
		}
		else
		{
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";

		radio.infoDescription = item.description;
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.notifyTrackInfoChanged();

		// Show it.
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
