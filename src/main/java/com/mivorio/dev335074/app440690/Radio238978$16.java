/*
 * Metadata callback that closes dialog 3, fills the radio's track-info fields from the item and
 * the metadata, marks track info as shown, opens dialog 2 and logs an analytics event tagged
 * MediaMetadata.
 */
package com.mivorio.dev335074.app440690;

final class Radio238978$16 implements com.mivorio.dev335074.app440690.MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        Radio238978.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no metadata the artist, album and year are blanked, so values from an earlier track
        // are not shown; the shoutcast field is cleared either way.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio238978.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio238978.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio238978$16(Radio238978 radio1, com.mivorio.dev335074.app440690.AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    final Radio238978 radio;
    final com.mivorio.dev335074.app440690.AudioItem item;
}
