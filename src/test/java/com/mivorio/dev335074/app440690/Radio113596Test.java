/*
 * Runs the shared jobs routine for Radio113596. It also checks that a stream whose status fetch
 * failed is asked for again: the server is broken, then restarted, and the second request shows
 * the bitrate. The cached managed dialog is removed between the two requests so the second one is
 * built afresh.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio113596Test {

    private final StationScreen<Radio113596> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio113596.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void goesThroughItsJobs() throws Exception {
        Radio113594Test.jobs(screen, "113596");
    }

    /** Unlike Radio113593, a stream whose status could not be had is asked for again next time. */
    @Test
    public void streamStatusIsAskedForAgainAfterAFailure() throws Exception {
        StationScreen.breakServer();
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station 113596 live", StationScreen.dialogText(R.id.title_text));

        // The server is restarted so the second request can succeed where the first failed.
        StationScreen.startServer();
        // Robolectric fills a managed dialog only when it builds it.
        screen.activity.removeDialog(2);
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }
}
