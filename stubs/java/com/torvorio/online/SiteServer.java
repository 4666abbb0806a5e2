package com.torvorio.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the update site, which cannot be had here: serves a folder over plain HTTP on
 * loopback, answers "Range: bytes=N-" with 206 and a Content-Range, and missing files with 404.
 * Run: java stubs/java/com/torvorio/online/SiteServer.java [folder] [port]
 */
public final class SiteServer implements AutoCloseable {

    private final HttpServer server;
    private final File dir;
    /** The Range headers received, in order. */
    final List<String> ranges = new CopyOnWriteArrayList<>();

    public SiteServer(File dir, int port) throws IOException {
        this.dir = dir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange x) throws IOException {
        try (x) {
            File f = new File(dir, x.getRequestURI().getPath()).getCanonicalFile();
            if (!f.isFile() || !f.getPath().startsWith(dir.getPath() + File.separator)) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            int from = 0;
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(range);
                // Only the open-ended form bytes=N- is parsed. Any other Range value, such as
                // bytes=0-99, is logged and still answered with 206 and the whole file from byte
                // 0. A standard server would send only the bytes asked for, or a 200.
                if (range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= body.length) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            x.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/site");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8787;
        SiteServer s = new SiteServer(dir, port);
        System.out.println("serving " + dir + " at http://127.0.0.1:" + s.port() + "/");
    }
}
