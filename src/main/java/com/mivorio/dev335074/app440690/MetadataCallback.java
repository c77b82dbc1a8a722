/*
 * Metadata listener for one AudioItem that fills the radio's track fields from the loaded
 * metadata, swaps dialog 3 for dialog 2 and logs the detail.
 */
package com.mivorio.dev335074.app440690;

@SuppressWarnings("deprecation")
final class MetadataCallback implements MetadataListener {
    final Radio238974 radio;
    final AudioItem item;

    MetadataCallback(Radio238974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.trackTitle = item.title;

        // A null metadata blanks artist, album and year, so values from an earlier track never
        // show.
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Shoutcast is always blank on this path.
        radio.trackShoutcast = "";

        radio.trackDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        radio.showDialog(2);

        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
