package com.mivorio.dev335074.app440690;

/**
 * Fills the player's track info from metadata, or with empty strings when metadata is null. It
 * then replaces the progress dialog with the info dialog.
 */
final class TrackMetadataCallback implements MetadataListener {
	final Radio167251 p;
	final AudioItem t;

	TrackMetadataCallback(Radio167251 player, AudioItem track) {
		p = player;
		t = track;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// dialog 3: progress while reading track info, dialog 2: track info
		p.removeDialog(3);
		Radio167251.resetTrackInfo(p);
		p.trackInfoTitle = t.title;
		if (metadata != null) {
			p.trackInfoArtist = metadata.artist;
			p.trackInfoAlbum = metadata.album;
			p.trackInfoYear = metadata.year;
		} else {
			p.trackInfoArtist = "";
			p.trackInfoAlbum = "";
			p.trackInfoYear = "";
		}
		p.trackInfoShoutcast = "";
		p.trackInfoDescription = t.description;
		Radio167251.refreshTrackInfoViews(p);
		p.showingTrackInfo = true;
		Radio167251.prepareTrackInfoDialog(p);
		p.showDialog(2);
		Analytics.logDetail("Radio",	"Show Track Info", "MediaMetadata");
	}
}
