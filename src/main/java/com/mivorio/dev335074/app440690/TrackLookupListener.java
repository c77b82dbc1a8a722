/*
 * Passes a looked-up track, together with the stored item, to Radio167251.showTrackInfo. On error
 * it keeps the returned HTML in lastBadHtml, but only for codes -1 and -3.
 */
package com.mivorio.dev335074.app440690;

final class TrackLookupListener implements PlaybackService.PlaybackListener {
	final Radio167251 p;
	final AudioItem t;

	TrackLookupListener(Radio167251 player, AudioItem track) {
		p = player;
		t = track;
	}

	@Override
	public final void onTrack(MediaTrack track) {
		Radio167251.showTrackInfo(p, t, track);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			p.lastBadHtml = html;
		}
	}
}
