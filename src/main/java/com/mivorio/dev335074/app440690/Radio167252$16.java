/*
 * Fills the owning screen's track-info fields when metadata for an item arrives: the title and
 * description come from the item, and the artist, album and year come from the metadata, or are
 * blank when it is null. It then refreshes the views, marks the info as showing, saves the scroll
 * position, replaces dialog 3 with dialog 2 and logs the view.
 */
package com.mivorio.dev335074.app440690;

final class Radio167252$16 implements MetadataListener {
	final Radio167252 this$0;
	final AudioItem item;

	Radio167252$16(Radio167252 radio167252, AudioItem item) {
		this$0 = radio167252;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		this$0.updateTrackInfoViews();
		this$0.trackInfoShowing = true;
		this$0.saveScroll();
		this$0.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
