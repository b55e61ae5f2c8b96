/*
 * Stand-in for the launcher's CDN: a static file server on the JDK's HttpServer. It serves the files
 * of one folder (manifest.json, the pack zips, the APK) as they are, answers a Range request with 206
 * and the asked bytes, and a missing file with 404. The query string is ignored.
 *
 *   java stubs/Cdn.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Cdn {

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("CDN serving " + args[0] + " on port " + args[1]);
    }

    /** Serves root on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                serve(ex, base);
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange ex, Path base) throws IOException {
        Path file = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (range == null ? "" : " " + range));
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int from = 0, to = body.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] span = range.substring(6).split("-", 2);
            from = Integer.parseInt(span[0]);
            if (!span[1].isEmpty()) to = Math.min(to, Integer.parseInt(span[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }
}
