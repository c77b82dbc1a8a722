/*
 * Forwards track info for the captured item to Radio238976.access$3100, and keeps the HTML of
 * responses whose flags are -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev335074.app440690;

final class Radio238976$15 implements StreamInfoTask.PlaybackListener {
    final Radio238976 this$0;
    final AudioItem val$item;

    Radio238976$15(Radio238976 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(MediaTrack track) {
        Radio238976.access$3100(this$0, val$item, track);
    }

    @Override
    public final void onResponse(String html, int flags) {
        // Any other flag value leaves lastBadHtml unchanged.
        boolean badResponse = ((flags == -3) || (flags == -1)) ? true : false;
        if (badResponse) {
            this$0.lastBadHtml = html;
        }
    }
}
