/*
 * Robolectric tests run the track-info tasks end to end through finish, which executes a task,
 * waits for its background result and then drains the main looper so the listener callbacks run.
 * Both listeners append to the shared calls list in arrival order, so the assertions read results
 * by index. The stream tests talk to real loopback HTTP servers. The asset test gives the task
 * temp-file descriptors whose tags or failure are first registered on Robolectric's media
 * retriever shadow.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev335074.app440690.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<Object> calls = new ArrayList<>();

    private final StreamInfoTask.PlaybackListener streamListener = new StreamInfoTask.PlaybackListener() {
        @Override
        public void onTrackInfo(MediaTrack track) {
            calls.add(track);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html + " " + code);
        }
    };

    /**
     * get blocks until the background work ends and rethrows its failure or times out after ten
     * seconds. The result callbacks are posted to the main looper, which only runs them when
     * idled, so without the last step calls would stay empty.
     */
    @SafeVarargs
    private static <P> void finish(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusLineGivesEachField() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,50,5,64,Test FM, live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The task gets a stream address ending in "/;" but must fetch "/7.html" on the same
            // host and port, the only path this server answers.
            finish(new StreamInfoTask(streamListener), "http://127.0.0.1:" + server.getAddress().getPort() + "/;");
        } finally {
            server.stop(0);
        }
        // The fields map in order: 3 listeners now, status 1, peak 7, max 50, 5 unique, 64 kbps.
        // The title keeps its comma, so everything after the sixth field belongs to it.
        MediaTrack track = (MediaTrack) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(7, track.peakListeners);
        assertEquals(50, track.maxListeners);
        assertEquals(5, track.uniqueListeners);
        assertEquals(64, track.bitrate);
        assertEquals("Test FM, live", track.getSongTitle());
    }

    @Test
    public void noStatusGivesAnErrorThenNull() throws Exception {
        // Starting and then stopping the server leaves a port nothing listens on, so the task's
        // connection fails.
        StationServer down = new StationServer(0, "Down", 128);
        String downUri = "http://127.0.0.1:" + down.start() + "/";
        down.stop();
        finish(new StreamInfoTask(streamListener), downUri);

        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // A length of 0 makes the reply chunked, and the body carries no comma-separated
            // status line.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>Not found</body></html>".getBytes());
            exchange.close();
        });
        other.start();
        String otherUri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try {
            finish(new StreamInfoTask(streamListener), otherUri);
        } finally {
            other.stop(0);
        }
        // Each failure reaches the listener twice: onError with the address and a code (-1 for the
        // refused connection, -3 for a page with no status), then onTrackInfo with null.
        assertEquals(downUri + " -1", calls.get(0));
        assertNull(calls.get(1));
        assertEquals(otherUri + " -3", calls.get(2));
        assertNull(calls.get(3));
    }

    @Test
    public void assetTagsOrNullReachTheListener() throws Exception {
        MetadataListener listener = calls::add;
        AssetFileDescriptor tagged = asset();
        // The shadow looks up canned tags by data source, so this one is built from the
        // descriptor, offset and length that the task will use.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(listener), tagged);

        AssetFileDescriptor unreadable = asset();
        // An exception registered for the second descriptor makes the retriever throw when it is
        // given that source, and the listener then receives null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(unreadable.getFileDescriptor(), 0, unreadable.getLength()),
                new IllegalArgumentException());
        finish(new AssetInfoTask(listener), unreadable);

        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("Song Artist Album 1999",
                metadata.title + " " + metadata.artist + " " + metadata.album + " " + metadata.year);
        assertNull(calls.get(1));
    }

    /**
     * Each call writes a new 16-byte file of zeros, so the two descriptors give the shadow
     * separate keys.
     */
    private static AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[16]);
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
