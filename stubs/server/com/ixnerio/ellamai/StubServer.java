package com.ixnerio.ellamai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's podcast and stream server, which cannot be had here: it serves, on this
 * machine only, the podcast feed and the audio files under stubs/server/files, the live stream
 * at /live (live.ogg over and over, paced to its bitrate) and that stream's stats page /7.html,
 * worked out from the stream connections it has open.
 * Run it from the project root: java stubs/server/com/ixnerio/ellamai/StubServer.java [port]
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8642;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 32;
    static final String STREAM_TITLE = "Live radio";

    private final HttpServer server;
    private final Path files;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StubServer(int port, Path files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStats);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "files"));
    }

    public static StubServer start(int port, Path files) throws IOException {
        StubServer stub = new StubServer(port, files);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg"
                : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(files.resolve("live.ogg"));
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        // Icy-MetaData requests are ignored, so no title metadata is interleaved in the audio,
        // unlike a SHOUTcast server that is asked for it.
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.sendResponseHeaders(200, 0);
        int chunk = BITRATE_KBPS * 1000 / 8 / 4;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        String page;
        synchronized (this) {
            // The stream status field is always 1 here, while a SHOUTcast server reports 0 when no
            // source is connected.
            page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("StubServer on http://localhost:" + port + "/ (feed.xml, live, 7.html)");
    }
}
