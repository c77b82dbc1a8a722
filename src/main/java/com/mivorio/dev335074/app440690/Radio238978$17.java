/*
 * Runnable that shows track info when metadata could not be read: it closes dialog 3, takes title
 * and description from the item, blanks the other fields, shows dialog 2 and logs the error path
 * to analytics.
 */
package com.mivorio.dev335074.app440690;

final class Radio238978$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio238978.access$5200(radio);
        Radio238978.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio238978.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label separates the fallback from the metadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio238978$17(Radio238978 radio1, com.mivorio.dev335074.app440690.AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    final Radio238978 radio;
    final com.mivorio.dev335074.app440690.AudioItem item;
}
