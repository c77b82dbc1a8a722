/*
 * Robolectric tests for the Radio167252 station screen. Before each test the local station server
 * is started and the screen is opened from the launcher through StationScreen; after each test the
 * screen is closed, and the server is stopped once the class is done. One test hands this
 * station's number, and a way to read its status, to the shared checks in Radio167251Test. The
 * other test checks that each way a track-info request can fail for this station leaves nothing
 * behind.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio167252Test {

    private final StationScreen<Radio167252> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio167252.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void doesItsJobs() throws Exception {
        Radio167251Test.doesTheJobs(screen, "167252", () -> Radio167252_PlaylistManager.readStatus(screen.app));
    }

    @Test
    public void trackInfoFailuresJustCloseTheProgressDialog() throws Exception {
        // An asset that can't be opened shows nothing.
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        // Dialog 3 is the progress dialog and dialog 2 the info dialog, as the helpers in
        // Radio238974Test use them; neither may be left showing.
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(shadowOf(screen.activity).getDialogById(2));

        // A stream whose server gives no status is not remembered.
        StationScreen.breakServer();
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertNull(screen.activity.lastBadHtml);

        // Nor is anything said when no track was picked.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
