package com.mivorio.dev335074.app440690;

/**
 * Shows track info for one item once its metadata arrives.
 */
final class Radio238976$16 implements MetadataCallback {
    final Radio238976 this$0;
    final AudioItem val$item;

    Radio238976$16(Radio238976 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.removeDialog(3);
        Radio238976.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        // Title and description always come from the item. Artist, album and year come from the
        // metadata, or are cleared to empty strings when it is null, so no values from an earlier
        // track remain.
        if (metadata != null) {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio238976.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio238976.access$5400(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
