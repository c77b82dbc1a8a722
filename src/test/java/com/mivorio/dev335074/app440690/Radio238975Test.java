package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
    public void goesThroughItsJobs() {
        Radio238974Test.goesThroughItsJobs(Radio238975.class);
    }

    @Test
    public void trackInfoShowsNoFileTagsToastsABadAssetAndRetriesABadStream() throws Exception {
        StationScreen<Radio238975> screen = new StationScreen<Radio238975>().open(Radio238975.class);
        Radio238974Test.taggedFileInfo(screen);
        assertEquals(View.GONE, Radio238974Test.infoVisibility(R.id.artist_text));

        Radio238974Test.missingAssetInfo(screen);
        assertEquals("Unable to get info for missing.ogg", ShadowToast.getTextOfLatestToast());

        Radio238974Test.streamInfoAfterAFailure(screen);
        assertTrue(Radio238974Test.infoText(R.id.shoutcast_text).contains("128"));
    }
}
