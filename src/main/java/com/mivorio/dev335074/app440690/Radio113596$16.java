/*
 * When metadata for an item arrives, closes dialog 3, refills the track-info fields of Radio113596
 * from the item and the metadata, and opens dialog 2, then logs the event.
 */
package com.mivorio.dev335074.app440690;

final class Radio113596$16 implements MetadataListener {
    final Radio113596 radio;
    final AudioItem item;

    Radio113596$16(Radio113596 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, so dialog 2 still opens with just the
        // title and description.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
