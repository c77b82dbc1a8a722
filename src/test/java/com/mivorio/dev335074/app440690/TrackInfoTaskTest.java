package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev335074.app440690.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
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

    @SafeVarargs
    private static <P> void finish(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheStationServer() throws Exception {
        StationServer server = new StationServer(0, "Test FM, live", 64);
        String uri = "http://127.0.0.1:" + server.start() + "/;";
        try (InputStream stream = new URL(uri).openStream()) {
            stream.read();
            finish(new StreamInfoTask(streamListener), uri);
        } finally {
            server.stop();
        }
        MediaTrack track = (MediaTrack) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(1, track.status);
        assertEquals(1, track.currentListeners);
        assertEquals(1, track.peakListeners);
        assertEquals(1, track.uniqueListeners);
        assertEquals(64, track.bitrate);
        assertEquals("Test FM, live", track.getSongTitle());
    }

    @Test
    public void noStatusGivesAnErrorThenNull() throws Exception {
        StationServer down = new StationServer(0, "Down", 128);
        String downUri = "http://127.0.0.1:" + down.start() + "/";
        down.stop();
        finish(new StreamInfoTask(streamListener), downUri);

        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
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
        assertEquals(downUri + " -1", calls.get(0));
        assertNull(calls.get(1));
        assertEquals(otherUri + " -3", calls.get(2));
        assertNull(calls.get(3));
    }

    @Test
    public void assetTagsOrNullReachTheListener() throws Exception {
        MetadataListener listener = calls::add;
        AssetFileDescriptor tagged = asset();
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(listener), tagged);

        AssetFileDescriptor unreadable = asset();
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(unreadable.getFileDescriptor(), 0, unreadable.getLength()),
                new IllegalArgumentException());
        finish(new AssetInfoTask(listener), unreadable);

        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("Song Artist Album 1999",
                metadata.title + " " + metadata.artist + " " + metadata.album + " " + metadata.year);
        assertNull(calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        StationServer server = new StationServer(0, "Test FM", 128);
        StreamInfoTask task = new StreamInfoTask(streamListener);
        try {
            task.execute("http://127.0.0.1:" + server.start() + "/");
            task.get(10, TimeUnit.SECONDS);
        } finally {
            server.stop();
        }
        // Cancelled as the result is on its way to the main thread.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    private static AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[16]);
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
