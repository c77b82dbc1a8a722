/*
 * Robolectric tests for the Radio238975 station screen. The server is started once for the class.
 * The tests run the shared walk-through, then check how this station shows track info: tags for
 * the remote file, a toast that names an unopenable asset, and a retry that succeeds once the
 * stream's server is back.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio238975Test {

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
        Radio238974Test.goesThroughItsJobs(Radio238975.class);
    }

    @Test
    public void trackInfoShowsFileTagsToastsABadAssetAndRetriesABadStream() throws Exception {
        StationScreen<Radio238975> screen = new StationScreen<Radio238975>().open(Radio238975.class);
        Radio238974Test.taggedFileInfo(screen);
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));

        Radio238974Test.missingAssetInfo(screen);
        // The toast names the asset's uri instead of falling back to the item's title and
        // description.
        assertEquals("Unable to get info for missing.ogg", ShadowToast.getTextOfLatestToast());

        Radio238974Test.streamInfoAfterAFailure(screen);
        // Unlike Radio238974, the second request succeeds once the server is back and shows the
        // bitrate of 128.
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("128"));
        screen.close();
    }
}
