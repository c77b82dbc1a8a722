/*
 * Shows the track-info dialog 2 with only the track's title and description, leaving artist,
 * album, year and shoutcast blank, after closing progress dialog 3. It then logs an analytics
 * event for the failed read.
 */
package com.mivorio.dev335074.app440690;

final class TrackInfoErrorTask implements Runnable {
	final Radio167251 p;
	final AudioItem t;

	TrackInfoErrorTask(Radio167251 player, AudioItem track) {
		p = player;
		t = track;
	}

	@Override
	public final void run() {
		// dialog 3: progress while reading track info, dialog 2: track info
		p.removeDialog(3);
		Radio167251.resetTrackInfo(p);
		Radio167251.prepareTrackInfoDialog(p);
		p.trackInfoTitle = t.title;
		p.trackInfoArtist = "";
		p.trackInfoAlbum = "";
		p.trackInfoYear = "";
		p.trackInfoShoutcast = "";
		p.trackInfoDescription = t.description;
		Radio167251.refreshTrackInfoViews(p);
		p.showingTrackInfo = true;
		p.showDialog(2);
		Analytics.trackEvent("Radio",	"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
