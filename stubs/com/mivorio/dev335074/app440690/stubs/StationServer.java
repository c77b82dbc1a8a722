package com.mivorio.dev335074.app440690.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a station's SHOUTCAST v1 stream server, which can't be had here; it runs on the
 * development machine, not in the app. On 127.0.0.1 it serves a stream (silent MP3 frames at the
 * set bitrate, paced in real time) at any path and its status line at "/7.html": listeners
 * connected now, status 1, the peak, the most allowed, distinct listener addresses, the bitrate
 * and the set title.
 *
 * Start: java -Dstation.port=8000 -Dstation.title="Mivorio Radio" -Dstation.bitrate=128
 *        -cp target/classes com.mivorio.dev335074.app440690.stubs.StationServer
 */
public class StationServer {
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int MAX_LISTENERS = 32;

    private final String title;
    private final int bitrate;
    private final byte[] frame;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peak;

    public StationServer(int port, String title, int bitrate) throws IOException {
        this.title = title;
        this.bitrate = bitrate;
        int index = Arrays.binarySearch(BITRATES, bitrate);
        if (index <= 0) {
            throw new IllegalArgumentException("Not an MPEG-1 Layer III bitrate: " + bitrate);
        }
        // One MPEG-1 Layer III frame (1152 samples at 44.1 kHz): a header, then zeroed side
        // information and data, which decode to silence.
        frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/7.html", this::status);
        server.createContext("/", this::stream);
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(Integer.getInteger("station.port", 8000),
                System.getProperty("station.title", "Mivorio Radio"), Integer.getInteger("station.bitrate", 128));
        System.out.println("Stream http://127.0.0.1:" + server.start() + "/, status /7.html");
    }

    /** Starts serving and returns the port it is bound to (useful when created with port 0). */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            line = "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + title + "</body></html>";
        }
        byte[] body = line.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // 38 frames last about a second.
            while (true) {
                for (int i = 0; i < 38; i++) {
                    out.write(frame);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }
}
