/*
 * Shows the track-info dialog using only the captured item's title and description, with the other
 * track fields blanked, and logs an analytics event.
 */
package com.mivorio.dev335074.app440690;

final class Radio238976$17 implements Runnable {
    final Radio238976 this$0;
    final AudioItem val$item;

    Radio238976$17(Radio238976 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio238976.access$5200(this$0);
        Radio238976.access$5400(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // Called only after every track field is set, and before showDialog(2).
        Radio238976.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
