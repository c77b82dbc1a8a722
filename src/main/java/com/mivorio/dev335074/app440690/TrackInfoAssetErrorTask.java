/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * blanks the artist, album, year and shoutcast fields, and logs the asset error case.
 */
package com.mivorio.dev335074.app440690;

@SuppressWarnings("deprecation")
final class TrackInfoAssetErrorTask implements Runnable {
    final Radio238974 radio;
    final AudioItem item;

    TrackInfoAssetErrorTask(Radio238974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        radio.clearTrackInfo();

        // Unlike MetadataCallback, prepareTrackInfoDialog runs here before the fields are filled;
        // refreshTrackInfoViews is called once they are set.
        radio.prepareTrackInfoDialog();

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;

        radio.showDialog(2);

        Analytics.logDetail("Radio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
