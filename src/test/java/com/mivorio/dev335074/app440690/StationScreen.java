package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev335074.app440690.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

/**
 * Runs a station screen as the app does: opened from the launcher, bound to the real AudioService,
 * with every service it starts run (the playlist managers' work on the test thread), and the
 * station-server stand-in serving the station data's streams and playlists on its port, 8000.
 */
class StationScreen<T extends Activity> {
    private static StationServer server;
    private static HttpServer broken;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    ActivityController<T> controller;
    T activity;

    StationScreen() {
        // Each track lasts a minute and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 100));
        // The screens' background tasks (track info) run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    static synchronized void startServer() throws IOException {
        startServer("Test FM");
    }

    /** Starts the stand-in as the station of that title, where no stand-in runs. */
    static synchronized void startServer(String title) throws IOException {
        stopBroken();
        // Another test run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StationServer(8000, title, 128);
                server.start();
            }
            catch (java.net.BindException e) {
                if (tries == 600) throw e;
                sleep(100);
            }
        }
    }

    /** Serves the handler on the station data's port in place of the stand-in. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        stopServer();
        HttpServer other = HttpServer.create();
        // Another test run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                other.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
                break;
            }
            catch (java.net.BindException e) {
                if (tries == 600) throw e;
                sleep(100);
            }
        }
        other.createContext("/", handler);
        other.start();
        return other;
    }

    /** In place of the stand-in, a server that has no station status: track info fails. */
    static synchronized void breakServer() throws IOException {
        stopBroken();
        broken = serve(exchange -> exchange.sendResponseHeaders(404, -1));
    }

    private static void stopBroken() {
        if (broken != null) {
            broken.stop(0);
            broken = null;
        }
    }

    static synchronized void stopServer() {
        stopBroken();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Picks the station in the launcher and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    StationScreen<T> open(Class<T> screen) {
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String[] classes = app.getResources().getStringArray(R.array.station_classes);
        list.performItemClick(null, Arrays.asList(classes).indexOf(screen.getName()), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /**
     * Opens what the playback notification opens; the screen it opens shows the track that plays,
     * and the track plays on. Pause and play first, so that the notification is built anew from the
     * playlist that plays now.
     */
    @SuppressWarnings("unchecked")
    void reopenFromTheNotification() {
        click(R.id.pause);
        click(R.id.play);
        PendingIntent content = shadowOf(audio).getLastForegroundNotification().contentIntent;
        assertNotNull("the notification opens nothing", content);
        Intent intent = shadowOf(content).getSavedIntent();
        assertEquals(activity.getClass().getName(), intent.getComponent().getClassName());
        String playing = audio.getCurrentItem().uri;
        ActivityController<T> reopened = Robolectric.buildActivity((Class<T>) activity.getClass(), intent).setup();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(playing, audio.getCurrentItem().uri);
        assertEquals(audio.getCurrentItem().title,
                ((TextView) reopened.get().findViewById(R.id.track_title)).getText().toString());
        reopened.pause().stop().destroy();
        settle();
    }

    /** Closes the screen, so that it leaves no receivers behind for later tests. */
    void close() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Lets the app work until it is idle: the main looper, the services it started, its background tasks. */
    void settle() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                run(intent);
                quiet = 0;
            }
            else {
                quiet++;
                sleep(20);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        assertNotNull("not in the manifest: " + intent, app.getPackageManager().resolveService(intent, 0));
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
            if (intent.getAction().endsWith("action.CANCEL")) {
                Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
            }
            else {
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            }
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The shuffle indicator turns shuffle on and off again; the repeat indicator goes one, all, off. */
    void switchModesByTheIndicators() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        for (Playlist.RepeatMode mode : Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF)) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    /** Selects the entry of the screen's own options menu, the one its toolbar holds. */
    void menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull("not in the screen's menu", menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        settle();
    }

    /** Refreshes the playlist while the station server goes by another title; then the usual server is back. */
    void refreshWhileServing(String title) throws IOException {
        stopServer();
        startServer(title);
        menu(R.id.refresh);
        stopServer();
        startServer();
    }

    /** Stops the screen, which saves its playlist, changes the saved file, and restarts the screen. */
    void restartEditingSaved(String file, String from, String to) throws IOException {
        controller.pause().stop();
        settle();
        Path saved = app.getFileStreamPath(file).toPath();
        Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
        settle();
    }

    RecyclerView list() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    void recreate() {
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** The text of a view in the dialog that shows last. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static boolean dialogShows(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void contextMenu(int position, int titleRes) {
        row(position).performLongClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
