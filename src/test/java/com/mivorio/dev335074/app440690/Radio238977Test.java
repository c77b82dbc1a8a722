package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Radio238977Test {

    private final StationScreen<Radio238977> screen = new StationScreen<>();

    @AfterClass
    public static void stopServer() {
        StationScreen.stopServer();
    }

    @Before
    public void open() throws Exception {
        StationScreen.startServer();
        screen.open(Radio238977.class);
    }

    @After
    public void close() {
        screen.close();
    }

    private void trackInfo(int position) {
        screen.contextMenu(position, R.string.audio_context_menu_track_info);
        screen.settle();
    }

    @Test
    public void doesTheStationJobs() {
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Station 238977 jingle", screen.text(R.id.track_title));

        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        screen.click(R.id.next);
        assertEquals("Station 238977 live", screen.audio.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Station 238977 jingle", screen.audio.getCurrentItem().title);

        screen.menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getPlaylist().repeatMode);

        screen.menu(R.id.share);
        assertEquals("Listening to Station 238977 jingle",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Station 238977 live http://127.0.0.1:8000/;",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        trackInfo(1);
        assertTrue(StationScreen.dialogText(R.id.title_text).endsWith("Test FM"));
        assertTrue(StationScreen.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());
        screen.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio238977_PlaylistManager.readStatus(screen.app));
        Playlist shown = screen.audio.getPlaylist();
        screen.controller.pause().stop().restart().resume();
        screen.settle();
        assertTrue(screen.audio.getPlaylist() != shown && screen.audio.getPlaylist().isSamePlaylist(shown));

        screen.menu(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsARemoteFilesTagsUnderItsOwnTitle() {
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8000/archive.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(3);
        assertEquals("Station 238977 archive", StationScreen.dialogText(R.id.title_text));
        assertEquals("Artist", StationScreen.dialogText(R.id.artist_text));
        assertEquals("1999", StationScreen.dialogText(R.id.year_text));
        assertFalse(StationScreen.dialogShows(R.id.album_text));
    }

    @Test
    public void remembersAStreamWhoseServerCantBeReached() {
        StationScreen.stopServer();
        trackInfo(1);
        assertEquals("Station 238977 live", StationScreen.dialogText(R.id.title_text));
        assertFalse(StationScreen.dialogShows(R.id.shoutcast_text));
        assertEquals("http://127.0.0.1:8000/;", screen.activity.lastBadHtml);
    }

    @Test
    public void showsTitleAndDescriptionOfAnAssetThatWontOpen() {
        screen.audio.getPlaylist().getItem(0).uri = "missing.ogg";
        trackInfo(0);
        assertEquals("Station 238977 jingle", StationScreen.dialogText(R.id.title_text));
        assertEquals("The station jingle", StationScreen.dialogText(R.id.description_text));
        assertFalse(StationScreen.dialogShows(R.id.artist_text));
    }

    @Test
    public void saysSoWhenTheTrackIsLost() {
        // As when the dialog comes back with no track to look up.
        screen.activity.showDialog(3);
        screen.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
