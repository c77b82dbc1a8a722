/*
 * Passes track info for an item to the owning Radio167252 screen, and stores the HTML from status
 * reports with code -3 or -1 in its lastBadHtml field; other codes are ignored.
 */
package com.mivorio.dev335074.app440690;

final class Radio167252$15 implements StreamInfoTask.PlaybackListener {
	final Radio167252 radio;
	final AudioItem item;

	Radio167252$15(Radio167252 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(MediaTrack track) {
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onStatus(String html, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
	}

}
