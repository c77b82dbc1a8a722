/*
 * Robolectric tests for the Radio238978 station screen. The server is started once for the class.
 * The tests run the shared walk-through, then check that a title tag replaces the item's title and
 * that a failed stream is remembered. They also check that an unopenable asset and a missing track
 * each end in a toast. Here the stream case runs before the asset case, so the asset's toast is
 * the latest one when it is read.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaMetadataRetriever;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio238978Test {

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Test
    public void goesThroughItsJobs() throws Exception {
        Radio238974Test.goesThroughItsJobs(Radio238978.class);
    }

    @Test
    public void trackInfoShowsTagsWithTheirTitleToastsABadAssetOrNoTrackAndRemembersABadStream() throws Exception {
        StationScreen<Radio238978> screen = new StationScreen<Radio238978>().open(Radio238978.class);
        // Adding a title tag as well as the artist shows that this station puts the tag's title in
        // place of the item's.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/archive.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        Radio238974Test.taggedFileInfo(screen);
        assertEquals("Tagged", StationScreen.dialogText(R.id.title_text));
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));

        Radio238974Test.streamInfoAfterAFailure(screen);
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));

        Radio238974Test.missingAssetInfo(screen);
        // The toast names the asset's uri in this station's own wording.
        assertEquals("Unable to get the tags of missing.ogg", ShadowToast.getTextOfLatestToast());

        Radio238974Test.infoOfNoTrack(screen);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        screen.close();
    }
}
