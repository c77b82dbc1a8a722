/*
 * Fills the track-info fields and shows dialog 2 once metadata arrives, after closing progress
 * dialog 3. Title and description come from the stored item. Artist, album and year come from the
 * metadata, and are blanked when the metadata is null. The shoutcast field is always blank, and a
 * detail event is logged at the end.
 */
package com.mivorio.dev335074.app440690;

final class TrackMetadataCallback implements MetadataListener {
	final Radio167251 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio167251 player, AudioItem track) {
		radio = player;
		item = track;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// dialog 3: progress while reading track info, dialog 2: track info
		radio.removeDialog(3);
		Radio167251.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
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
		Radio167251.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio167251.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.logDetail("Radio",	"Show Track Info", "MediaMetadata");
	}
}
