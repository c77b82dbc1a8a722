/*
 * Robolectric tests for the Radio238973 station screen. They use the same per-test setup as the
 * other station tests: start the server, open the screen from the launcher, close it afterwards.
 * One test runs the shared checks in Radio167251Test with this station's getStatus. The other
 * walks through the three track-info fallbacks in turn: an unopenable asset, a stream with no
 * status, and no picked track. Each fallback leaves its own trace in the dialog, in the activity
 * or in a toast.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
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
public class Radio238973Test {

    private final StationScreen<Radio238973> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio238973.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void doesItsJobs() throws Exception {
        // The lambda lets the shared checks read the status through this station's own playlist
        // manager, which is named differently here than for Radio167252.
        Radio167251Test.doesTheJobs(screen, "238973", () -> Radio238973_PlaylistManager.getStatus(screen.app));
    }

    @Test
    public void trackInfoFallbacksGoThroughItsReporters() throws Exception {
        // AssetErrorReporter: an asset that can't be opened still shows its own title and description.
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        // Although the asset fails to open, the dialog still shows the title and description that
        // the playlist item carries.
        assertEquals("Station 238973 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));

        // StreamInfoCallback: a stream whose server gives no status is remembered by its error code.
        StationScreen.breakServer();
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        // The remembered value is the live stream's address on port 8000, where breakServer
        // answers every request with 404.
        assertEquals("http://127.0.0.1:8000/;", screen.activity.lastBadHtml);

        // MissingItemReporter: with no track picked the progress dialog closes with a toast.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertEquals(screen.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
