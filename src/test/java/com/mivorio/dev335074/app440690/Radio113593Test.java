/*
 * Tests the Radio113593 station screen through the shared StationScreen helper. A local server is
 * started and the screen opened before each test, and the screen is closed after it. The server is
 * stopped once, after the whole class. The tests cover opening and playing, the play controls,
 * shuffle and repeat kept in the activity's preferences, sharing, refresh with save and reload, Up
 * to the launcher, and the track info dialog. That dialog is checked for a stream, an asset, a
 * server with no status, and a cancelled fetch.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio113593Test {

    /**
     * A new helper is made for each test instance. Its activity, audio and app fields are what the
     * tests read.
     */
    private final StationScreen<Radio113593> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        // The server is static and shared by all tests of the class, so it is stopped only after
        // the last one.
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        // The server is started before the screen opens, so the screen's first requests find it
        // running in every test, including those after one that broke it.
        StationScreen.startServer();
        screen.open(Radio113593.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // The station opens with four tracks and starts playing the first, an asset.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertTrue(screen.audio.getCurrentItem().isAsset());
        assertEquals("Station 113593 jingle", screen.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() {
        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        // While paused, the play button must be shown so playback can resume.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());

        screen.click(R.id.play);
        assertTrue(screen.audio.isPlaying());

        screen.click(R.id.next);
        assertEquals("Station 113593 live", screen.audio.getCurrentItem().title);
        assertTrue(screen.audio.isPlaying());

        screen.click(R.id.prev);
        assertEquals("Station 113593 jingle", screen.audio.getCurrentItem().title);

        // A row click is handled through queued work, so settle runs it before the shown title is
        // read.
        screen.row(3).performClick();
        screen.settle();
        assertEquals("Station 113593 archive", screen.text(R.id.track_title));

        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());
    }

    @Test
    public void switchesShuffleAndRepeatAndKeepsThem() {
        // Both modes are kept as enum names in the preferences file named after AudioActivity.
        SharedPreferences prefs = screen.app.getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", Context.MODE_PRIVATE);

        screen.switchModesByTheIndicators();
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndOneTrack() {
        // Sharing from the options menu describes the track now playing.
        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station 113593 jingle", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's context menu describes that row's track, including its stream URL.
        screen.contextMenu(1, R.string.audio_context_menu_share);
        screen.settle();
        share = shadowOf(screen.activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Station 113593 live"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8000/;"));
    }

    @Test
    public void refreshesAndSavesItsPlaylistAndReloadsItOnRestart() throws Exception {
        // After the refresh, row 2 carries the title the server now gives, and the manager reports
        // the refreshed playlist as saved.
        screen.refreshWhileServing("Other FM");
        assertEquals("Other FM", screen.rowTitle(2));
        assertEquals(PlaylistStatus.SAVED, Radio113593_PlaylistManager.readStatus(screen.app));

        Playlist shown = screen.audio.getPlaylist();
        // With the saved file deleted, the restart must rely on the file restartEditingSaved
        // provides. Row 3 then shows the title edited into it.
        screen.app.deleteFile("Radio113593_playlist.json");
        screen.restartEditingSaved("Radio113593_playlist.json", "Station 113593 archive", "Station 113593 rerun");
        Playlist reloaded = screen.audio.getPlaylist();
        // The reloaded playlist must be a new object, yet the same playlist as judged by
        // isSamePlaylist.
        assertTrue(reloaded != shown && reloaded.isSamePlaylist(shown));
        assertEquals("Station 113593 rerun", screen.rowTitle(3));
    }

    @Test
    public void upGoesToTheLauncher() {
        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the launcher with CLEAR_TOP and finishes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void showsTheStationServersStatusForAStreamAndKeepsItOverRotation() {
        // Row 1 is the live stream, so its info dialog carries the server's status: the title ends
        // in the station name and a bitrate line is shown.
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertTrue(StationScreen.dialogText(R.id.title_text).endsWith("Test FM"));
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // After the activity is rebuilt, the dialog must still show the status and the track's
        // description.
        screen.recreate();
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertEquals("The live stream", StationScreen.dialogText(R.id.description_text));
    }

    @Test
    public void showsAnAssetsTagsWithItsTitleAndDescription() {
        // Row 0 is an asset, so its dialog shows its own title and description but no server
        // status.
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station 113593 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
    }

    @Test
    public void showsTitleAndDescriptionAloneWhenTheServerHasNoStatus() throws Exception {
        // With the server giving no status, only title and description show, and the activity
        // records the stream URL it could not read.
        StationScreen.breakServer();
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        screen.settle();
        assertEquals("Station 113593 live", StationScreen.dialogText(R.id.title_text));
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
        assertEquals("http://127.0.0.1:8000/;", screen.activity.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        // As the back key does, before the fetch's answer is handled.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Calling the cancel listener directly stands in for the back key. settle then runs
        // whatever the fetch had queued.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        screen.settle();
        // Cancelling must leave no track info pending and no task running.
        assertFalse(screen.activity.showingTrackInfo);
        assertNull(screen.activity.currentTask);
    }
}
