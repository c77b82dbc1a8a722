/*
 * Robolectric tests for the Radio238977 station screen. The server is started once for the class.
 * The tests run the shared walk-through, then check that tags are shown under the item's own
 * title. They also check that an unopenable asset falls back to the item's title and description,
 * that no picked track gives the generic toast, and that a stream which once failed stays without
 * status.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio238977Test {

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
        Radio238974Test.goesThroughItsJobs(Radio238977.class);
    }

    @Test
    public void trackInfoShowsTagsUnderTheItemsTitleFallsBackToTheItemAndRemembersABadStream() throws Exception {
        StationScreen<Radio238977> screen = new StationScreen<Radio238977>().open(Radio238977.class);
        Radio238974Test.taggedFileInfo(screen);
        // Only the artist tag is registered, and the title line keeps the playlist item's title.
        assertEquals("Station 238977 archive", StationScreen.dialogText(R.id.title_text));
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));

        Radio238974Test.missingAssetInfo(screen);
        assertEquals("Station 238977 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        // The fallback hides the artist line, since there are no tags to fill it.
        assertFalse(StationScreen.dialogShows(R.id.artist_text));

        Radio238974Test.infoOfNoTrack(screen);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        Radio238974Test.streamInfoAfterAFailure(screen);
        // The stream is still shown without status after the server is back, because the failure
        // is remembered.
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
        screen.close();
    }
}
