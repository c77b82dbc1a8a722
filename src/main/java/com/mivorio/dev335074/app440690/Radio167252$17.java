/*
 * Shows an item's track info without metadata: the scroll position is saved, only the title and
 * description are filled from the item, and the other fields are blanked. Dialog 3 is replaced
 * with dialog 2, and an error event is recorded for analytics.
 */
package com.mivorio.dev335074.app440690;

final class Radio167252$17 implements Runnable {
	final Radio167252 this$0;
	final AudioItem item;

	Radio167252$17(Radio167252 radio167252, AudioItem item) {
		this$0 = radio167252;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.saveScroll();
		this$0.trackInfoTitle = this.item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		this$0.updateTrackInfoViews();
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
