/*
 * Stand-in for the stations' Shoutcast servers, which cannot be reached from here: a small HTTP
 * server on this machine (localhost, port 8000 unless another is given) that the station arrays
 * point at. Each station has two stream mounts, /<station>/1/ and /<station>/2/, which stream an
 * endless 8 kHz 8-bit mono WAV tone in real time; /<station>.pls lists a station's mounts as a .pls playlist;
 * /<station>/<n>/7.html answers the Shoutcast status line of that mount, with its listeners
 * counted from the stream connections open now.
 *
 * Run: java stubs/station/StationServer.java [port]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationServer {

    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    private static final Pattern PLS = Pattern.compile("/(\\d+)\\.pls");
    private static final Pattern MOUNT = Pattern.compile("/(\\d+)/([12])/(7\\.html)?");

    /** Listeners of each mount: the addresses of its open stream connections, one entry each. */
    private final Map<String, Map<HttpExchange, String>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Integer> peaks = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher pls = PLS.matcher(path);
        Matcher mount = MOUNT.matcher(path);
        if (pls.matches()) {
            answer(exchange, "audio/x-scpls", playlist(pls.group(1)));
        } else if (mount.matches() && mount.group(3) != null) {
            answer(exchange, "text/html", status(mount.group(1), mount.group(2)));
        } else if (mount.matches()) {
            stream(exchange, mount.group(1) + "/" + mount.group(2), Integer.parseInt(mount.group(1)));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String playlist(String station) {
        String host = "http://localhost:" + getPort() + "/" + station + "/";
        return "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + host + "1/\nTitle1=Radio " + station + " stream 1\nLength1=-1\n"
                + "File2=" + host + "2/\nTitle2=Radio " + station + " stream 2\nLength2=-1\n"
                + "Version=2\n";
    }

    /** CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private String status(String station, String number) {
        Map<HttpExchange, String> open = listeners.getOrDefault(station + "/" + number, Map.of());
        Set<String> unique = new HashSet<>(open.values());
        // STATUS is always 1 here, while a real Shoutcast server reports 0 when no source is
        // connected.
        return "<html><body>" + open.size() + ",1," + peaks.getOrDefault(station + "/" + number, 0) + ","
                + MAX_LISTENERS + "," + unique.size() + "," + (SAMPLE_RATE * 8 / 1000) + ","
                + "Tone of " + frequency(Integer.parseInt(station)) + " Hz</body></html>";
    }

    private static int frequency(int station) {
        return 200 + (station % 100) * 10;
    }

    private void stream(HttpExchange exchange, String mount, int station) throws IOException {
        Map<HttpExchange, String> open = listeners.computeIfAbsent(mount, key -> new ConcurrentHashMap<>());
        open.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
        peaks.merge(mount, open.size(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Radio " + station);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
        // Uncompressed WAV generated here is streamed, where a real Shoutcast server relays the
        // MP3 or AAC it receives from a source.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            byte[] second = new byte[SAMPLE_RATE];
            double step = 2 * Math.PI * frequency(station) / SAMPLE_RATE;
            for (long sample = 0; ; ) {
                for (int i = 0; i < second.length; i++, sample++) {
                    second[i] = (byte) (128 + 100 * Math.sin(step * sample));
                }
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up, or the server stopped.
        } finally {
            open.remove(exchange);
        }
    }

    /** A WAV header for an endless stream: its sizes are left at their largest. */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE);
        header[32] = 1;
        header[34] = 8;
        put(header, 36, "data");
        putInt(header, 40, 0xFFFFFFFF);
        return header;
    }

    private static void put(byte[] to, int at, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, to, at, text.length());
    }

    private static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >>> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("Stations on http://localhost:" + server.getPort() + "/");
    }
}
