/*
 * Holds the walk-through and the track-info helpers that the other station tests call, plus this
 * station's own tests. The server is started once for the class, and each test opens and closes
 * its own screen. goesThroughItsJobs drives one screen in a fixed order: playback, the mode
 * indicators, sharing, track info, refresh, editing the saved playlist, then Up. Each info helper
 * sets up one case and asks for the info. The result is left in the latest dialog or toast, so
 * each caller can assert what its own station shows.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio238974Test {

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    /**
     * A station screen opened from the launcher on its own station data: it plays, then the
     * controls, shuffle and repeat, sharing, track info, refresh and save, and Up are checked.
     */
    static <T extends Activity> void goesThroughItsJobs(Class<T> screenClass) throws Exception {
        StationScreen<T> screen = new StationScreen<T>().open(screenClass);
        // The class name minus its "Radio" prefix gives the station label: Radio238974 becomes
        // "Station 238974".
        String station = "Station " + screenClass.getSimpleName().substring(5);
        // The station data gives four tracks; the checks use the jingle at 0, the live stream at 1
        // and the archive at 3.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertEquals(station + " jingle", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        // Play resumes the paused jingle before Next, so Next moves from the jingle to the live
        // stream.
        screen.click(R.id.play);
        screen.click(R.id.next);
        assertEquals(station + " live", screen.audio.getCurrentItem().title);
        assertTrue(screen.audio.isPlaying());
        screen.click(R.id.prev);
        assertEquals(station + " jingle", screen.audio.getCurrentItem().title);
        // Settling after the click lets the screen update its title to the track that now plays.
        screen.row(3).performClick();
        screen.settle();
        assertEquals(station + " archive", screen.text(R.id.track_title));
        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());

        // The indicators leave shuffle sequential and repeat off, so this click turns shuffle on
        // again.
        screen.switchModesByTheIndicators();
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        screen.menu(R.id.repeat_mode_all);
        // The repeat mode is read straight from the preferences file named after AudioActivity,
        // under the key REPEAT_MODE.
        assertEquals("ALL_TRACKS", screen.app.getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        screen.contextMenu(1, R.string.audio_context_menu_share);
        screen.settle();
        assertTrue(shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(station + " live"));

        trackInfo(screen, 1);
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("128"));
        assertTrue(StationScreen.dialogText(R.id.title_text).endsWith("Test FM"));

        // During the refresh the server goes by "Other FM", and row 2 takes that title.
        screen.refreshWhileServing("Other FM");
        assertEquals("Other FM", screen.rowTitle(2));
        String json = screenClass.getSimpleName() + "_playlist.json";
        // Deleting the file first means the file edited next can only be the one written when the
        // screen stops.
        screen.app.deleteFile(json);
        screen.restartEditingSaved(json, station + " archive", station + " rerun");
        assertEquals(station + " rerun", screen.rowTitle(3));

        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        screen.close();
    }

    /**
     * Asks for a track's info. Robolectric prepares a managed dialog only when it creates it, so
     * the last info dialog goes first.
     */
    static void trackInfo(StationScreen<?> screen, int position) {
        // Removing dialog 2 makes the next request create, and so prepare, the info dialog afresh.
        screen.activity.removeDialog(2);
        screen.contextMenu(position, R.string.audio_context_menu_track_info);
        screen.settle();
    }

    /** Asks for the info of the remote file, whose tags name an artist. */
    static void taggedFileInfo(StationScreen<?> screen) {
        // The tag is registered under the archive's URL, so the metadata retriever returns it for
        // row 3.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/archive.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        trackInfo(screen, 3);
    }

    /** Asks for the info of the jingle, whose asset can't be opened. */
    static void missingAssetInfo(StationScreen<?> screen) {
        ((PlaylistAdapter) screen.list().getAdapter()).getItem(0).uri = "missing.ogg";
        trackInfo(screen, 0);
    }

    /** Asks for the live stream's info while its server is down, then again once it is back. */
    static void streamInfoAfterAFailure(StationScreen<?> screen) throws Exception {
        // The broken server answers 404, so this first request fails.
        StationScreen.breakServer();
        trackInfo(screen, 1);
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
        StationScreen.startServer();
        trackInfo(screen, 1);
    }

    /** Shows the info dialog's progress with no track picked. */
    static void infoOfNoTrack(StationScreen<?> screen) {
        screen.activity.showDialog(3);
        screen.settle();
    }

    @Test
    public void goesThroughItsJobs() throws Exception {
        goesThroughItsJobs(Radio238974.class);
    }

    @Test
    public void trackInfoShowsTagsFallsBackToTheItemAndRemembersABadStream() throws Exception {
        StationScreen<Radio238974> screen = new StationScreen<Radio238974>().open(Radio238974.class);
        taggedFileInfo(screen);
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));

        missingAssetInfo(screen);
        assertEquals("Station 238974 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        assertFalse(StationScreen.dialogShows(R.id.artist_text));

        infoOfNoTrack(screen);
        // This station's missing-item path ends in the generic toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        streamInfoAfterAFailure(screen);
        // The stream stays without shoutcast text even once the server is back: this station
        // remembers the failed stream.
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
        screen.close();
    }
}
