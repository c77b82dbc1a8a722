/*
 * Hands a loaded stream track to Radio113594.showTrackInfo with the item it was built for.
 */
package com.mivorio.dev335074.app440690;

/**
 * Receives the stream info results for an audio item.
 */
final class TrackLoadListener implements StreamInfoTask.PlaybackListener
{
	final Radio113594 radio;
	final AudioItem item;

	TrackLoadListener(Radio113594 _radio, AudioItem _item)
	{
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackLoaded(MediaTrack track)
	{
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadFailed(String html, int reason)
	{
		// Only failure codes -3 and -1 keep the HTML in lastBadHtml; other codes do nothing.
		if (reason == -3 || reason == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
