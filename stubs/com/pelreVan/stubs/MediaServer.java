package com.pelreVan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the remote media hosts the app's playlists name: the web servers of remote tracks and feeds,
 * and a SHOUTCAST-style live stream server. Those hosts cannot be had in a run or a test, so the app's data
 * names http://127.0.0.1:PORT/... and this small server answers there, on 127.0.0.1 only:
 * <ul>
 * <li>{@code /7.html}: the live stream's SHOUTCAST v1 status page, computed from its real state:
 * {@code <html><body>current,status,peak,max,unique,bitrate,songTitle</body></html>};</li>
 * <li>{@link #LIVE_PATH}: the live stream, the looped file's bytes sent endlessly at the bitrate;</li>
 * <li>any other path: that file of the root folder, typed by its extension (404 when missing).</li>
 * </ul>
 * Settings (system properties): {@code stubs.port} (default 8765; 0 takes a free port), {@code stubs.root}
 * (default stubs/media), {@code stubs.live} (the looped file, default live.ogg), {@code stubs.maxListeners}
 * (default 32), {@code stubs.bitrate} (kbps, default 128), {@code stubs.songTitle} (default the looped file's name).
 * The live stream is online while the server is started and its looped file exists.
 */
public class MediaServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String LIVE_PATH = "/live";
    public static final String STATUS_PATH = "/7.html";

    public final File root;
    public String liveFile = System.getProperty("stubs.live", "live.ogg");
    public int maxListeners = Integer.getInteger("stubs.maxListeners", 32);
    public int bitrate = Integer.getInteger("stubs.bitrate", 128);
    public String songTitle = System.getProperty("stubs.songTitle");

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    /** Open stream connections by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer(File root, int port) {
        this.root = root;
        this.requestedPort = port;
    }

    /** A server set from the system properties. */
    public static MediaServer fromSettings() {
        return new MediaServer(new File(System.getProperty("stubs.root", "stubs/media")),
                Integer.getInteger("stubs.port", DEFAULT_PORT));
    }

    public synchronized MediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MediaServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port bound, once started. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(STATUS_PATH)) {
                sendStatus(exchange);
            } else if (path.equals(LIVE_PATH)) {
                sendStream(exchange);
            } else {
                sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        File live = new File(root, liveFile);
        String title = songTitle != null ? songTitle : live.getName();
        String line;
        synchronized (listeners) {
            // The status line counts listeners without limit, whereas a SHOUTCAST server turns
            // away new listeners once it reaches its maximum, so here current can exceed max.
            line = currentListeners + "," + (running && live.isFile() ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + listeners.size() + "," + bitrate + ","
                    + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        File live = new File(root, liveFile);
        byte[] bytes = live.isFile() ? Files.readAllBytes(live.toPath()) : new byte[0];
        if (bytes.length == 0) {
            send(exchange, 404, "text/plain", "Stream offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            // Every connection is accepted and counted, even beyond maxListeners, where a
            // SHOUTCAST v1 server would refuse it as full.
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", typeOf(live.getName()));
            // Only icy-br is sent, and a client's Icy-MetaData request is ignored. The stream
            // therefore carries no in-band title blocks, unlike SHOUTCAST, which interleaves them
            // after icy-metaint bytes when asked.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // This answers with a plain HTTP 200 status line, whereas a SHOUTCAST v1 server
            // answers a stream request with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A tenth of a second of audio every tenth of a second, until the listener or the server goes.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int at = 0; running; ) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, bytes.length - at);
                    out.write(bytes, at, n);
                    left -= n;
                    at = (at + n) % bytes.length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        } finally {
            synchronized (listeners) {
                currentListeners--;
                listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String typeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": case "oga": return "audio/ogg";
            case "m4a": case "aac": return "audio/mp4";
            case "wav": return "audio/wav";
            case "flac": return "audio/flac";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "xml": case "rss": return "application/rss+xml";
            case "json": return "application/json";
            case "html": case "htm": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /** Runs the server by hand: {@code java ... com.pelreVan.stubs.MediaServer [root folder]} until stopped. */
    public static void main(String[] args) throws Exception {
        MediaServer media = args.length > 0
                ? new MediaServer(new File(args[0]), Integer.getInteger("stubs.port", DEFAULT_PORT))
                : fromSettings();
        media.start();
        Runtime.getRuntime().addShutdownHook(new Thread(media::stop));
        System.out.println("Serving " + media.root.getAbsolutePath() + " at " + media.url("/") + "; live stream "
                + media.url(LIVE_PATH) + ", status " + media.url(STATUS_PATH));
        Thread.currentThread().join();
    }
}
