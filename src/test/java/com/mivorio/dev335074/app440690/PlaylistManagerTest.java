/*
 * Drives the per-station playlist manager services with LOAD, EXPAND and CANCEL intents and checks
 * what they broadcast. Each command is started through a Robolectric ServiceController. A receiver
 * registered before every test collects, in arrival order, the local broadcasts of all twelve
 * managers. Because local broadcasts reach the receiver only when the main looper runs,
 * awaitBroadcast and awaitNext keep idling the looper and sleeping until the wanted intent turns
 * up. Expansion tests serve an M3U over a local HttpServer and put a track-less playlist in the
 * manager's static current playlist first.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each id has its own manager class, Radio<id>_PlaylistManager, and its own action prefix.
     * Both the receiver's filter and the every-manager test are built from this list.
     */
    private static final String[] STATIONS = {"113593", "113594", "113596", "167250", "167251", "167252",
            "238973", "238974", "238975", "238976", "238977", "238978"};
    /**
     * intent() appends "action." plus a name to this prefix and awaitBroadcast appends
     * "broadcast." plus a name, so both address only the 113593 manager.
     */
    private static final String PREFIX = "com.mivorio.dev335074.app440690.Radio113593.PlaylistManager.";
    private static final String FILE = "Radio113593_playlist.json";
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver. awaitBroadcast scans it without removing
     * anything, while awaitNext takes entries off the front.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static on the manager class. It is cleared so no test sees a
        // playlist left by another; expansion tests set their own.
        Radio113593_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Twelve stations times five broadcast names gives sixty actions in one filter.
        for (String station : STATIONS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev335074.app440690.Radio" + station + ".PlaylistManager.broadcast." + name);
            }
        }
        // An intent carrying a category matches only a filter that lists it. Adding the default
        // category lets broadcasts that carry it through, while intents with no category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        // The saved playlist is only 20 ms old when loaded, but LOAD is given a maximum age of 1
        // ms, so the file counts as too old.
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        Thread.sleep(20);

        // The NOT_LOADED broadcast carries the reason, and nothing may become the current
        // playlist.
        Intent notLoaded = run(load(1), "PLAYLIST_NOT_LOADED");

        assertEquals("STALE", notLoaded.getStringExtra(Radio113593_PlaylistManager.EXTRA_STATUS));
        assertNull(Radio113593_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheStationDataAndSavesIt() throws Exception {
        // The body is a one-entry M3U whose entry title must appear as a track in the expanded
        // playlist.
        HttpServer server = serveM3u(exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Relay one\nhttp://127.0.0.1:8000/relay\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            // Expansion works on the current playlist, so a key-only playlist with no tracks is
            // put there before EXPAND starts.
            Radio113593_PlaylistManager.setCurrentPlaylist(partialPlaylist());

            run(expand(), "PLAYLIST_EXPANDED");
            // EXTRA_SAVE_AFTER_EXPANDING is true in expand(), so a save follows the expansion. The
            // server is kept running until that save has been announced.
            awaitBroadcast("PLAYLIST_SAVED");
        }
        finally {
            server.stop(0);
        }
        Playlist expanded = Radio113593_PlaylistManager.getCurrentPlaylist();
        // Four tracks come from the station's resource arrays. Track 2 takes its title from the
        // served M3U instead of the resources, and track 0 is an asset.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Relay one", expanded.getItem(2).title);
        assertEquals("Radio113593", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Radio113593_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandingFailsWhereThePlaylistCantBeFetched() throws Exception {
        // A length of -1 tells HttpServer to send no body, so the manager gets a bare 404.
        HttpServer server = serveM3u(exchange -> exchange.sendResponseHeaders(404, -1));
        try {
            Radio113593_PlaylistManager.setCurrentPlaylist(partialPlaylist());

            Intent error = run(expand(), "ERROR");

            assertEquals("ERROR_EXPANDING", error.getStringExtra(Radio113593_PlaylistManager.EXTRA_STATUS));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        // The manager's fetch counts down requested when it reaches the server. The handler then
        // holds its answer on release, so CANCEL is sent while the expansion is still waiting for
        // the response.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serveM3u(exchange -> {
            requested.countDown();
            try {
                // The wait is capped at 10 seconds so the server thread cannot hang forever if the
                // test fails before releasing it.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of 0 means a chunked body; closing the stream at once sends it empty.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        try {
            Radio113593_PlaylistManager.setCurrentPlaylist(partialPlaylist());
            ServiceController<Radio113593_PlaylistManager> controller = start(expand());
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            // CANCEL goes to the same service instance as a second start, with start id 2 after
            // the EXPAND command's id 1.
            controller.withIntent(intent("CANCEL")).startCommand(0, 2);
            // The held response is freed only after the cancel has been handled. The manager then
            // finishes the fetch under a cancelled state and reports CANCELLED_EXPANDING.
            release.countDown();

            Intent error = awaitBroadcast("ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(Radio113593_PlaylistManager.EXTRA_STATUS));
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }
        finally {
            // Counting down again has no effect on a latch already at zero. It frees the server
            // thread if an assertion above failed before the first release.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void everyManagerAnswersLoadWithItsOwnBroadcast() throws Exception {
        // Each manager is loaded from a file name no test writes, so every one should answer
        // NOT_LOADED under its own prefix. The class is found by name from the package and the
        // station id.
        for (String station : STATIONS) {
            String prefix = "com.mivorio.dev335074.app440690.Radio" + station + ".PlaylistManager.";
            Intent load = new Intent(prefix + "action.LOAD").putExtra(Radio113593_PlaylistManager.EXTRA_FILENAME, "none.json");
            @SuppressWarnings("unchecked")
            Class<? extends Service> manager = (Class<? extends Service>) Class.forName(getClass().getPackage().getName() + ".Radio" + station + "_PlaylistManager");
            Robolectric.buildService(manager, load).create().startCommand(0, 1);

            // awaitNext removes the broadcast it returns, so each pass of the loop reads the
            // answer from that station's manager only.
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", awaitNext().getAction());
        }
    }

    /**
     * A one-track playlist with an asset-type jingle, used only as something to save.
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistBuilder("Radio113593/radio_playlist_0", "Station")
                .addTracks(new String[]{"jingle113593.ogg"}, new String[]{"Jingle"}, new String[]{""}, new String[]{"asset"})
                .build();
    }

    /** The playlist a screen hands its manager before expanding: no tracks yet. */
    private Playlist partialPlaylist() {
        // Only the key is set, so the built playlist has no tracks until it is expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Radio113593/radio_playlist_0";
        return builder.build();
    }

    /** The station data's M3U entry names port 8000, so the test serves it there. */
    private static HttpServer serveM3u(HttpHandler handler) throws Exception {
        return StationScreen.serve(handler);
    }

    private Intent expand() {
        // Passes the resource ids of the four parallel string arrays the manager reads the tracks
        // from, and asks for a save once expansion is done.
        return intent("EXPAND")
                .putExtra(Radio113593_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio113593_track_files)
                .putExtra(Radio113593_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio113593_track_titles)
                .putExtra(Radio113593_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio113593_track_descriptions)
                .putExtra(Radio113593_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio113593_track_types)
                .putExtra(Radio113593_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent load(long maxAge) {
        // The age limit is in milliseconds.
        return intent("LOAD").putExtra(Radio113593_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action).putExtra(Radio113593_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private ServiceController<Radio113593_PlaylistManager> start(Intent intent) {
        // Creates the service and delivers the intent as start id 1. The controller is returned so
        // a later command can reach the same instance.
        return Robolectric.buildService(Radio113593_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Intent run(Intent intent, String broadcast) throws InterruptedException {
        start(intent);
        return awaitBroadcast(broadcast);
    }

    private Intent awaitBroadcast(String name) throws InterruptedException {
        // Up to 1000 rounds of idling and 10 ms sleeps gives roughly ten seconds before giving up.
        // The sleep lets the manager's background work move on between rounds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The first matching action in the whole list wins, and nothing is removed, so a later
            // call can return the same intent again.
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return below is never reached. The message lists everything
        // that did arrive.
        fail("no " + name + " broadcast; got " + received);
        return null;
    }

    private Intent awaitNext() throws InterruptedException {
        // The loop sleeps before it idles, and stops as soon as anything arrives. If nothing comes
        // in about ten seconds, remove(0) throws and fails the test.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.remove(0);
    }
}
