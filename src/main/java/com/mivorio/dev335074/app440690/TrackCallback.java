/*
 * Routes a stream task's track info for one AudioItem to radio.showTrackInfo and, on some errors,
 * records the failing URL on the radio.
 */
package com.mivorio.dev335074.app440690;

final class TrackCallback implements StreamInfoTask.PlaybackListener {
    final Radio238974 radio;
    final AudioItem item;

    TrackCallback(Radio238974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(MediaTrack track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 store the URL; other errors are ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = url;
        }
    }
}
