/*
 * Tests AudioService under Robolectric. setUp builds a three-track playlist and binds the service
 * through its binder. It also records every local broadcast the service sends in sent, as "ACTION
 * extra" strings. Each test sends command intents through start and advances the main looper with
 * idle, so the shadow player prepares (100 ms) and finishes (1000 ms). It then checks the recorded
 * broadcasts, position, playlist index or state. The last two tests save the playlist to a file
 * and reload it by running the station's playlist manager as an IntentService.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the app's action and extra names; the broadcasts, commands and extras below
     * are built by appending to it.
     */
    private static final String P = "com.mivorio.dev335074.app440690.";
    private static final String STREAM = "http://127.0.0.1:8000/stream";
    private static final String FILE = "Radio113593_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive; tests clear
     * it before the steps they check.
     */
    private final List<String> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts one second and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 100));
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast actions, so a single receiver records them in one
        // list.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so a full STATE_CHANGED action is recorded as just
                // "STATE_CHANGED".
                String action = intent.getAction().substring((P + "broadcast.").length());
                // TRACK_CHANGED falls into the last branch; with no error message the extra is
                // null and the entry stays bare, as repeatOneTrackPlaysItAgain expects. A position
                // broadcast without its extra records -1.
                Object extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.equals("POSITION_CHANGED") ? intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                sent.add(action + (extra != null ? " " + extra : ""));
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio113593/radio_playlist_0", "Station");
        builder.ownerClassName = "com.mivorio.dev335074.app440690.Radio113593";
        playlist = builder.addTracks(new String[] {"jingle113593.ogg", STREAM, "http://127.0.0.1:8000/file.mp3"},
                new String[] {"Tone", "Live", "File"}, new String[] {"", "", ""}, new String[] {"asset", "stream", "file"}).build();
        // Started as the screens start it: bound with START, then PLAY, PAUSE... by startService.
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind is called directly with the START action, and the returned binder's serviceRef
        // yields the service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"));
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    private void start(String action, int index) {
        // Each command goes through startCommand with flags 0 and start id 1, as if sent by
        // startService.
        controller.withIntent(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void playAndIdle(int index) {
        start("PLAY", index);
        // 100 ms is exactly the preparation time, so the track is playing; the clear drops the
        // broadcasts from starting it.
        idle(100);
        sent.clear();
    }

    @Test
    public void playingThePausedTrackResumesIt() {
        playAndIdle(0);
        // With a one-second track, 300 ms of play leaves the position at 300 before the pause.
        idle(300);
        start("PAUSE", 0);
        sent.clear();
        start("PLAY", 0);
        assertEquals("[STATE_CHANGED Playing]", sent.toString());
        // The position survives the pause, so resuming continues from 300 rather than 0.
        assertEquals(300, service.getPosition());
    }

    @Test
    public void stoppingDropsTheTrackAndTheNotification() {
        playAndIdle(0);
        start("STOP", 0);
        assertEquals("[STATE_CHANGED Stopped]", sent.toString());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repeatOneTrackPlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playAndIdle(1);
        // 1000 ms reaches the track's end; with ONE_TRACK the same index 1 is prepared again, so
        // the state goes back to Preparing.
        idle(1000);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Live, STATE_CHANGED Preparing]", sent.toString());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllGoesBackToTheFirstTrackAfterTheLast() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playAndIdle(2);
        // Ending the last track (index 2) with ALL_TRACKS wraps to index 0, whose title is Tone.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone", service.getNowPlayingText());
    }

    @Test
    public void withoutRepeatTheLastTracksEndStops() {
        playAndIdle(2);
        idle(1000);
        // Only Stopped is sent: no TRACK_CHANGED, because no next track is chosen.
        assertEquals("[STATE_CHANGED Stopped]", sent.toString());
    }

    @Test
    public void shufflePlaysAnotherTrack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playAndIdle(2);
        idle(1000);
        // From index 2, shuffle picks index 0 or 1 here.
        assertTrue(playlist.getCurrentIndex() < 2);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
    }

    @Test
    public void anIndexPastTheEndPlaysNothing() {
        // Index 3 is one past the last of the three tracks, so nothing is broadcast.
        start("PLAY", 3);
        assertTrue(sent.isEmpty());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCantBeOpenedSendsAnErrorAndStops() {
        // The shadow player throws this IOException when the stream is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        start("PLAY", 1);
        assertEquals("[ERROR Unable to play this track, STATE_CHANGED Stopped]", sent.toString());
    }

    @Test
    public void aPlayIntentWithoutItsPlaylistHasItLoadedThenPlays() throws IOException {
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        // With no playlist, the service has to use the load intent that the PLAY command carries.
        service.setPlaylist(null);
        Intent load = Radio113593_PlaylistManager.createLoadIntent(app, FILE);
        controller.withIntent(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        // The service only starts the manager; the test runs it so that the playlist actually
        // loads.
        runManager(shadowOf(app).getNextStartedService());
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("Live", service.getNowPlayingText());
    }

    @Test
    public void aLoadedCopyOfThePlayingPlaylistTakesItsPlaceAtTheTrackPlaying() throws IOException {
        // Saved at its first track.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        playAndIdle(1);
        runManager(Radio113593_PlaylistManager.createLoadIntent(app, FILE));
        // Idling for zero time runs the tasks already posted by the load.
        idle(0);
        Playlist loaded = service.getPlaylist();
        assertTrue(loaded != playlist && loaded == Radio113593_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.state);
    }

    /** Has the station's playlist manager carry out the intent, as Android runs an IntentService. */
    private static void runManager(Intent intent) {
        // The manager is created, handles the intent on the test thread and is destroyed, like one
        // IntentService run.
        Robolectric.buildIntentService(Radio113593_PlaylistManager.class, intent).create().handleIntent().destroy();
    }
}
