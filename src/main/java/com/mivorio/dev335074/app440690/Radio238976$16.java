/*
 * Fills the track-info fields of a Radio238976 from loaded metadata and the captured item. It then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev335074.app440690;

final class Radio238976$16 implements MetadataListener {
    final Radio238976 radio;
    final AudioItem item;

    Radio238976$16(Radio238976 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        // Without metadata, artist, album and year become empty strings, so nothing from an
        // earlier track stays on screen.
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The fields are all set before refreshTrackInfoViews and prepareTrackInfoDialog run, so
        // both use the new values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
