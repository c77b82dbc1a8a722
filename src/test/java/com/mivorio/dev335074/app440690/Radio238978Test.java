package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Radio238978Test {

    private final StationScreen<Radio238978> screen = new StationScreen<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StationScreen.startServer();
    }

    /** Picks a row's context-menu entry: the group is the action, the item id the row. */
    private void trackMenu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.activity.onContextItemSelected(item);
        screen.settle();
    }

    /** The info dialog's text for one of its sections, once the fetch is done. */
    private String info(int id) {
        for (int i = 0; i < 50 && !screen.activity.showingTrackInfo; i++) {
            screen.settle();
        }
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Closes the info dialog and drops it: Robolectric's showDialog prepares a dialog only when it
     * creates it, where Android prepares it on every show.
     */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().cancel();
        screen.activity.removeDialog(2);
        screen.settle();
    }

    @Test
    public void doesTheStationJobs() {
        screen.open(Radio238978.class);
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Station 238978 jingle", screen.text(R.id.track_title));

        screen.menu(R.id.share);
        assertEquals("Listening to Station 238978 jingle",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.click(R.id.pause);
        assertTrue(screen.audio.isPaused());
        screen.click(R.id.next);
        assertEquals("Station 238978 live", screen.audio.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals("Station 238978 jingle", screen.audio.getCurrentItem().title);
        screen.click(R.id.stop);
        assertTrue(screen.audio.isStopped());

        screen.menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio.getPlaylist().repeatMode);
        assertEquals("SHUFFLE", screen.app.getSharedPreferences("com.mivorio.dev335074.app440690.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        trackMenu(4, 1);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to Station 238978 live http://127.0.0.1:8000/;", share.getStringExtra(Intent.EXTRA_TEXT));

        trackMenu(6, 1);
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertTrue(info(R.id.title_text).endsWith("Test FM"));

        screen.menu(R.id.refresh);
        screen.controller.pause().stop();
        screen.settle();
        assertEquals(PlaylistStatus.SAVED, Radio238978_PlaylistManager.readStatus(screen.activity));
        assertTrue(new File(screen.app.getFilesDir(), "Radio238978_playlist.json").exists());
        Playlist saved = screen.audio.getPlaylist();
        screen.controller.restart().resume();
        screen.settle();
        assertNotSame(saved, screen.audio.getPlaylist());
        assertEquals(saved.id, screen.audio.getPlaylist().id);

        screen.menu(android.R.id.home);
        assertEquals(StationListActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteFileInfoShowsItsTagsWithTheTaggedTitle() {
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8000/archive.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        screen.open(Radio238978.class);

        trackMenu(6, 3);
        assertEquals("Tagged", info(R.id.title_text));
        assertEquals("Album", info(R.id.album_text));
        assertEquals("", info(R.id.artist_text));
    }

    @Test
    public void trackInfoFailuresOnlyToastAndABadStreamIsRemembered() {
        screen.open(Radio238978.class);
        Playlist playlist = screen.audio.getPlaylist();

        playlist.getItem(1).uri = "http://127.0.0.1:1/;";
        trackMenu(6, 1);
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals("http://127.0.0.1:1/;", screen.activity.lastBadHtml);
        closeInfo();

        playlist.getItem(0).uri = "missing.ogg";
        trackMenu(6, 0);
        assertEquals("Unable to get the tags of missing.ogg", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.activity.showingTrackInfo);
        assertNull(screen.activity.trackInfoItem);

        // Shown again as on Android, where each show prepares it (see closeInfo).
        screen.activity.removeDialog(3);
        screen.activity.showDialog(3);
        screen.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
