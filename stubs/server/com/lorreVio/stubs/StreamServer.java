/*
 * StreamServer: a small stand-in for the remote file host and the Shoutcast-style
 * live stream server, used to exercise remote tracks, remote playlists and the
 * track info of a live stream. It is not the real thing: only the few endpoints
 * the app needs, plain JDK, no dependencies.
 *
 *   GET /files/<name>  a file of the folder; "{base}" in .m3u/.pls becomes http://localhost:<port>
 *   GET /live          the live stream: live.ogg looped (about 30 s), paced at its own bitrate
 *   GET /7.html        Shoutcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 *
 * Run from the repository root:  java stubs/server/com/lorreVio/stubs/StreamServer.java [port] [folder]
 */
package com.lorreVio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final int LOOP_SECONDS = 30;

    private final HttpServer http;
    private final File folder;
    private int current, peak;
    private final Set<String> unique = new HashSet<String>();

    private StreamServer(HttpServer http, File folder) {
        this.http = http;
        this.folder = folder;
    }

    public static StreamServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final StreamServer s = new StreamServer(http, folder);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        StreamServer s = start(port, folder);
        System.out.println("StreamServer listening on http://localhost:" + s.port() + "/ serving " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 404, "text/plain", bytes("not found\n"));
            else if (path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
            else if (path.equals("/live")) serveLive(ex);
            else if (path.equals("/7.html")) send(ex, 200, "text/html", bytes("<html><body>" + status() + "</body></html>"));
            else send(ex, 404, "text/plain", bytes("not found\n"));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\") || !f.isFile()) {
            send(ex, 404, "text/plain", bytes("not found\n"));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String type = "application/octet-stream";
        if (name.endsWith(".ogg")) type = "audio/ogg";
        else if (name.endsWith(".m3u")) type = "audio/x-mpegurl";
        else if (name.endsWith(".pls")) type = "audio/x-scpls";
        if (name.endsWith(".m3u") || name.endsWith(".pls"))
            data = bytes(new String(data, StandardCharsets.UTF_8).replace("{base}", "http://localhost:" + port()));
        send(ex, 200, type, data);
    }

    private void serveLive(HttpExchange ex) throws IOException {
        File f = new File(folder, "live.ogg");
        if (!f.isFile()) { send(ex, 404, "text/plain", bytes("no live stream\n")); return; }
        synchronized (this) {
            if (current >= MAX_LISTENERS) { send(ex, 503, "text/plain", bytes("server full\n")); return; }
            current++;
            peak = Math.max(peak, current);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            OggInfo info = OggInfo.read(data, f.getName());
            double secs = info.seconds > 0 ? info.seconds : 1;
            ex.getResponseHeaders().set("icy-name", info.title);
            ex.getResponseHeaders().set("icy-br", String.valueOf(info.kbps(data.length)));
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int loops = (int) Math.max(1, Math.min(100, Math.ceil(LOOP_SECONDS / secs)));
            int chunk = (int) Math.max(256, data.length / secs / 4); // about a quarter second of bytes
            for (int i = 0; i < loops; i++) {
                for (int off = 0; off < data.length; off += chunk) {
                    out.write(data, off, Math.min(chunk, data.length - off));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException e) {
            // client went away or server stopping: the listener is gone
        } catch (InterruptedException e) {
            // client went away or server stopping: the listener is gone
        } finally {
            synchronized (this) { current--; }
        }
    }

    private String status() throws IOException {
        File f = new File(folder, "live.ogg");
        boolean live = f.isFile();
        int kbps = 0;
        String title = "";
        if (live) {
            byte[] data = Files.readAllBytes(f.toPath());
            OggInfo info = OggInfo.read(data, f.getName());
            kbps = info.kbps(data.length);
            title = info.title;
        }
        synchronized (this) {
            return current + "," + (live ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + unique.size() + "," + kbps + "," + title;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length); // sets Content-Length
        ex.getResponseBody().write(body);
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** Sample rate, duration, TITLE and all comments of an Ogg Vorbis file, read from its bytes. */
    public static class OggInfo {
        public double seconds; // Host gives it to the media player as the file's length
        String title;
        /** The Vorbis comments, by upper-case name; Host gives them to the media retriever. */
        public final Map<String, String> comments = new HashMap<String, String>();

        int kbps(long size) { return seconds > 0 ? (int) Math.round(size * 8 / 1000.0 / seconds) : 0; }

        public static OggInfo read(byte[] d, String fallbackTitle) {
            OggInfo info = new OggInfo();
            info.title = fallbackTitle;
            ByteArrayOutputStream packets = new ByteArrayOutputStream(); // all page bodies, in order
            long granule = 0;
            int p = 0;
            while (p + 27 <= d.length && d[p] == 'O' && d[p + 1] == 'g' && d[p + 2] == 'g' && d[p + 3] == 'S') {
                long g = le(d, p + 6, 8);
                if (g != -1) granule = g;
                int segs = d[p + 26] & 0xff, body = 0;
                for (int i = 0; i < segs && p + 27 + i < d.length; i++) body += d[p + 27 + i] & 0xff;
                int start = p + 27 + segs;
                packets.write(d, start, Math.max(0, Math.min(body, d.length - start)));
                p = start + body;
            }
            byte[] b = packets.toByteArray();
            // identification header: 0x01 "vorbis" version(4) channels(1) rate(4); it is 30 bytes long
            if (b.length < 30 || b[0] != 1 || !new String(b, 1, 6, StandardCharsets.US_ASCII).equals("vorbis")) return info;
            long rate = le(b, 12, 4);
            if (rate > 0) info.seconds = granule / (double) rate;
            // comment header: 0x03 "vorbis" vendor_length vendor count [length comment]...
            int c = 30;
            if (b.length < c + 11 || b[c] != 3) return info;
            int q = c + 7;
            q += 4 + (int) le(b, q, 4);
            long count = q + 4 <= b.length ? le(b, q, 4) : 0;
            q += 4;
            for (long i = 0; i < count && q + 4 <= b.length; i++) {
                int len = (int) le(b, q, 4);
                q += 4;
                if (len < 0 || q + len > b.length) break;
                String kv = new String(b, q, len, StandardCharsets.UTF_8);
                q += len;
                if (kv.regionMatches(true, 0, "TITLE=", 0, 6) && kv.length() > 6) info.title = kv.substring(6);
                int eq = kv.indexOf('=');
                if (eq > 0) info.comments.put(kv.substring(0, eq).toUpperCase(), kv.substring(eq + 1));
            }
            return info;
        }

        static long le(byte[] b, int off, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
            return v;
        }
    }
}
