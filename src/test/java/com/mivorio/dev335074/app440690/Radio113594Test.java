/*
 * Tests the Radio113594 station screen with the same server and screen lifecycle as the other
 * station tests. Most checks live in the static jobs routine, which Radio113596Test and
 * Radio167250Test also call with their own station id. Each station's fixtures differ only in the
 * id inside track titles and file names. Two further tests check an asset's track info, and a
 * track info dialog asked for with no track picked.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio113594Test {

    private final StationScreen<Radio113594> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio113594.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void goesThroughItsJobs() throws Exception {
        jobs(screen, "113594");
    }

    /**
     * Checks a station screen of this family: it opens and plays, the controls, shuffle and repeat,
     * sharing, track info (a live stream's status, a remote file's tags), refresh and save, Up.
     */
    static void jobs(StationScreen<?> screen, String n) throws Exception {
        // Titles follow the pattern "Station <id> jingle", "live" and "archive" for rows 0, 1 and
        // 3, which lets one routine check every station.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Station " + n + " jingle", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        screen.click(R.id.play);
        screen.click(R.id.next);
        assertEquals("Station " + n + " live", screen.audio.getCurrentItem().title);
        screen.click(R.id.prev);
        screen.row(3).performClick();
        screen.settle();
        assertEquals("Station " + n + " archive", screen.text(R.id.track_title));
        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());

        screen.switchModesByTheIndicators();
        screen.click(R.id.indicator_shuffle);
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        // The repeat choice is checked in the preferences file named after AudioActivity, where it
        // is stored by enum name.
        assertEquals("ALL_TRACKS", screen.app.getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        screen.contextMenu(1, R.string.audio_context_menu_share);
        screen.settle();
        assertTrue(shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .contains("http://127.0.0.1:8000/;"));

        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // Each dialog is dismissed before the next info request so the following checks read the
        // newly shown one.
        ShadowDialog.getLatestDialog().dismiss();
        // Registers an artist for the row 3 file's URL, so the metadata retriever returns it when
        // that remote file's tags are read.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/archive.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        screen.contextMenu(3, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("The Band", StationScreen.dialogText(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();

        screen.refreshWhileServing("Other FM");
        assertEquals("Other FM", screen.rowTitle(2));
        // deleteFile returns true only if the file existed, which proves the refresh saved the
        // playlist under the station's file name.
        assertTrue(screen.app.deleteFile("Radio" + n + "_playlist.json"));
        screen.restartEditingSaved("Radio" + n + "_playlist.json", "Station " + n + " archive", "Station " + n + " rerun");
        assertEquals("Station " + n + " rerun", screen.rowTitle(3));

        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstTrackHasItsTrackInfo() {
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station 113594 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        assertFalse(StationScreen.dialogShows(R.id.artist_text));
    }

    @Test
    public void infoWithoutAPendingItemClosesQuietly() {
        // Dialog 3 is asked for with no track picked. It must not stay open, and no toast may
        // appear.
        screen.activity.showDialog(3);
        screen.settle();
        assertNull(shadowOf(screen.activity).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
