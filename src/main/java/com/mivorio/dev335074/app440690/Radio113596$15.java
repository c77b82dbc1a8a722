/*
 * Receives the result of a track-info request for one AudioItem in Radio113596. On success it
 * passes the item and track to showTrackInfo; on failure it may keep the returned text.
 */
package com.mivorio.dev335074.app440690;

final class Radio113596$15 implements StreamInfoTask.PlaybackListener {
    final Radio113596 this$0;
    final AudioItem val$item;

    Radio113596$15(Radio113596 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onSuccess(MediaTrack track) {
        this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onFailure(String json, int errorCode) {
        // Only error codes -3 and -1 keep the text in lastBadTrackInfoHtml. Other codes change
        // nothing.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadTrackInfoHtml = json;
        }
    }
}
