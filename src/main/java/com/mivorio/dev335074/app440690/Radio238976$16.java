package com.mivorio.dev335074.app440690;

/**
 * Shows track info for one item once its metadata arrives.
 */
final class Radio238976$16 implements MetadataListener {
    final Radio238976 this$0;
    final AudioItem val$item;

    Radio238976$16(Radio238976 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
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
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
