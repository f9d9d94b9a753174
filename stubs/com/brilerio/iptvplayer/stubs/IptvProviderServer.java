/*
 * Stand-in for the IPTV provider's HTTP server (outside the app; not the provider's own code).
 * It serves the files of one folder on 127.0.0.1: GET answers 200 with Content-Length and a
 * Content-Type taken from the extension, a Range request answers 206 with Content-Range (416 past
 * the end), and a missing file answers 404. Everything it answers comes from the files.
 *
 * Start on its own:  java -Dbrilerio.port=8080 stubs/com/brilerio/iptvplayer/stubs/IptvProviderServer.java <folder>
 * Tests start it in-process and may set the options below.
 */
package com.brilerio.iptvplayer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IptvProviderServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Path root;
    private final HttpServer server;
    /** Each request as "METHOD /path Range", in order, for tests to read. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Options a test may set: answer every Range request with the whole file (200). */
    public volatile boolean ignoreRange;
    /** Answer the next N requests with this status (e.g. 503) before serving files. */
    public volatile int failStatus;
    public volatile int failCount;
    /** Close the next answer after this many body bytes, though Content-Length promised more. */
    public volatile long cutAfterBytes = -1;

    public IptvProviderServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url(String name) { return "http://127.0.0.1:" + port() + "/" + name; }

    @Override public void close() { server.stop(0); }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        return "application/octet-stream";
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Range"));
            if (failCount > 0) {
                failCount--;
                exchange.sendResponseHeaders(failStatus, -1);
                return;
            }
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long size = Files.size(file);
            long start = 0;
            long end = size - 1;
            int status = 200;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.getResponseHeaders().set("Accept-Ranges", ignoreRange ? "none" : "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only bytes=first-last and bytes=first- are honoured. A suffix range such as
            // bytes=-500, or a list of ranges, does not match and gets the whole file with 200.
            // HTTP permits this, since a server may ignore Range.
            Matcher m = range == null || ignoreRange ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start >= size || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            long length = end - start + 1;
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            long limit = cutAfterBytes;
            cutAfterBytes = -1;
            long toSend = limit >= 0 ? Math.min(limit, length) : length;
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                OutputStream out = exchange.getResponseBody();
                in.seek(start);
                byte[] buffer = new byte[64 * 1024];
                while (toSend > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, toSend));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    toSend -= n;
                }
                out.flush();
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: IptvProviderServer <folder>   (port: -Dbrilerio.port, default 8080)");
            System.exit(2);
        }
        int port = Integer.getInteger("brilerio.port", 8080);
        IptvProviderServer s = new IptvProviderServer(Paths.get(args[0]), port);
        System.out.println("serving " + s.root + " on " + s.url(""));
    }
}
