/*
 * Stand-in, not the real thing: the servers that the app's remote tracks name (an internet radio station and a file
 * host) can't be had here, so this small HTTP server (the JDK's com.sun.net.httpserver) serves on 127.0.0.1 what the
 * app asks them for and nothing else:
 *   /files/NAME.wav      an audio file to play or download: a generated tone (?seconds=N long, 2 by default;
 *                        ?kbps=N paces the transfer, else the setting standin.kbps, unpaced by default)
 *   /stream              the live stream: a tone sent in real time until the listener goes
 *   /7.html              the stream's status page in SHOUTcast's one-line format: currentlisteners, status,
 *                        peaklisteners, maxlisteners, uniquelisteners, bitrate (kbps), songtitle
 *   /playlist.m3u, /playlist.pls   playlists that name the live stream
 * Anything else is a 404. Run it alone with: java stubs/server/StandInServer.java [port]
 * The port is a setting: the argument, else the system property standin.port, else 8765.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    /** 8 kHz, 8 bits, mono: 64 kbps. */
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String[] SONGS = {"Stand-in Radio - Morning Tone", "Stand-in Radio - Evening Tone"};
    static final long SONG_MILLIS = 180_000;

    private final HttpServer http;
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on the port of the setting. */
    public static StandInServer start() throws IOException {
        return start(Integer.getInteger("standin.port", DEFAULT_PORT));
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The song that the stream is playing now. */
    String currentSong() {
        return SONGS[(int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % SONGS.length)];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") && path.endsWith(".wav") && path.length() > "/files/.wav".length()) {
                sendFile(exchange);
            } else if (path.equals("/stream")) {
                sendStream(exchange);
            } else if (path.equals("/7.html")) {
                int current = listeners.get();
                int unique;
                synchronized (uniqueListeners) {
                    unique = uniqueListeners.size();
                }
                send(exchange, "text/html", "<html><body>" + current + ",1," + peakListeners.get() + "," + MAX_LISTENERS
                        + "," + unique + "," + SAMPLE_RATE * 8 / 1000 + "," + currentSong() + "</body></html>");
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + SONGS[0] + "\n" + streamUrl(exchange) + "\n");
            } else if (path.equals("/playlist.pls")) {
                send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(exchange) + "\nTitle1="
                        + SONGS[0] + "\nLength1=-1\nVersion=2\n");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            exchange.close();
        }
    }

    private static String streamUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String query(HttpExchange exchange, String name, String otherwise) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return otherwise;
    }

    private static void sendFile(HttpExchange exchange) throws IOException {
        int samples = SAMPLE_RATE * Integer.parseInt(query(exchange, "seconds", "2"));
        int bytesPerSecond = Integer.parseInt(query(exchange, "kbps", System.getProperty("standin.kbps", "0"))) * 1000 / 8;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 44 + samples);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(samples));
        byte[] chunk = new byte[bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 4096];
        for (int sent = 0; sent < samples; sent += chunk.length) {
            int n = Math.min(chunk.length, samples - sent);
            out.write(tone(chunk, sent), 0, n);
            out.flush();
            if (bytesPerSecond > 0) {
                pause(100);
            }
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        String who = exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent");
        synchronized (uniqueListeners) {
            uniqueListeners.add(who);
        }
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            for (int sent = 0; ; sent += chunk.length) {
                out.write(tone(chunk, sent));
                out.flush();
                pause(100);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A 440 Hz tone in unsigned 8-bit samples, starting at sample index first. */
    private static byte[] tone(byte[] chunk, int first) {
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * (first + i) / SAMPLE_RATE));
        }
        return chunk;
    }

    /** The 44-byte RIFF header of 8-bit mono PCM with the given number of samples. */
    private static byte[] wavHeader(int samples) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        System.out.println("stand-in server on http://127.0.0.1:" + server.port() + "/ (Ctrl-C stops it)");
    }
}
