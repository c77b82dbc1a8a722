/*
 * Tests the Radio167251 station screen with the same lifecycle as the other station tests, using
 * its own doesTheJobs routine. Because the manager classes differ for each station, the caller
 * passes a Supplier that reads the right manager's saved status. A second test covers the
 * fallbacks of track info: an asset that cannot be opened, a server with no status, and dialog 3
 * with no track picked.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio167251Test {

    private final StationScreen<Radio167251> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio167251.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void doesItsJobs() throws Exception {
        // The Supplier binds the status check to this station's own manager class, which the
        // shared routine cannot name.
        doesTheJobs(screen, "167251", () -> Radio167251_PlaylistManager.readStatus(screen.app));
    }

    /** Open, play controls, shuffle and repeat, share, track info, refresh, save and reload, Up. */
    static void doesTheJobs(StationScreen<?> screen, String station, Supplier<PlaylistStatus> status) throws Exception {
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Station " + station + " jingle", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        screen.click(R.id.play);
        screen.click(R.id.next);
        assertEquals("Station " + station + " live", screen.audio.getCurrentItem().title);
        screen.click(R.id.prev);
        screen.row(3).performClick();
        screen.settle();
        assertEquals("Station " + station + " archive", screen.text(R.id.track_title));
        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());

        screen.switchModesByTheIndicators();
        screen.click(R.id.indicator_shuffle);
        // Shuffle is read from the audio object and repeat from its playlist, so both places are
        // checked right after each switch.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getPlaylist().repeatMode);

        screen.contextMenu(1, R.string.audio_context_menu_share);
        screen.settle();
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/;"));

        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertTrue(StationScreen.dialogText(R.id.title_text).endsWith("Test FM"));
        // Only the bitrate number is matched here, not the whole line.
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("128"));
        // Robolectric prepares a managed dialog only when it makes it.
        screen.activity.removeDialog(2);
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station " + station + " jingle", StationScreen.dialogText(R.id.title_text));

        screen.refreshWhileServing("Other FM");
        assertEquals("Other FM", screen.rowTitle(2));
        // Read after the refresh, so it reports the state the refresh left.
        assertEquals(PlaylistStatus.SAVED, status.get());
        screen.restartEditingSaved("Radio" + station + "_playlist.json", "Station " + station + " archive",
                "Station " + station + " rerun");
        assertEquals("Station " + station + " rerun", screen.rowTitle(3));

        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoFallbacks() throws Exception {
        // An asset that can't be opened still shows its own title and description.
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station 167251 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        assertFalse(StationScreen.dialogShows(R.id.artist_text));

        // A stream whose server gives no status is remembered.
        StationScreen.breakServer();
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        // The activity records the stream URL whose status page could not be read.
        assertEquals("http://127.0.0.1:8000/;", screen.activity.lastBadHtml);

        // With no track picked the progress dialog just closes.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
    }
}
