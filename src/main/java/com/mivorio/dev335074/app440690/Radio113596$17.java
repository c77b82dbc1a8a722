/*
 * Shows track info without metadata. It closes dialog 3, fills only the title and description from
 * the item, leaves the other fields empty, opens dialog 2 and records an error event.
 */
package com.mivorio.dev335074.app440690;

final class Radio113596$17 implements Runnable {
    final Radio113596 this$0;
    final AudioItem val$item;

    Radio113596$17(Radio113596 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The view is updated here, right after clearing, and the new title and description are
        // assigned afterwards.
        this$0.updateTrackInfoView();
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
