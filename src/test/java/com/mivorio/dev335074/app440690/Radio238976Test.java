/*
 * Robolectric tests for the Radio238976 station screen. The server is started once for the class.
 * The tests run the shared walk-through, then check that track info shows file tags, and that an
 * unopenable asset and a missing track each end in a toast starting "Error:".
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
public class Radio238976Test {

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
        Radio238974Test.goesThroughItsJobs(Radio238976.class);
    }

    @Test
    public void trackInfoShowsFileTagsAndToastsABadAssetOrNoTrack() {
        StationScreen<Radio238976> screen = new StationScreen<Radio238976>().open(Radio238976.class);
        Radio238974Test.taggedFileInfo(screen);
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));

        Radio238974Test.missingAssetInfo(screen);
        // The toast carries the asset's uri in this station's error wording.
        assertEquals("Error: Cannot open asset missing.ogg", ShadowToast.getTextOfLatestToast());

        Radio238974Test.infoOfNoTrack(screen);
        // With no track picked, the message differs from the generic one the other stations show.
        assertEquals("Error: Track not found", ShadowToast.getTextOfLatestToast());
        screen.close();
    }
}
