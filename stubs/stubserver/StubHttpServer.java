/*
 * Stand-in for the servers the app talks to (podcast feed host, episode files, radio stream and
 * its SHOUTcast status page): a static HTTP server on localhost serving the files under
 * stubs/www. Started by the README's start command and by the tests that fetch over HTTP.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubHttpServer {
    public static final int PORT = 18080;

    private final HttpServer server;

    private StubHttpServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the files below root on localhost:port until stop() is called. */
    public static StubHttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new StubHttpServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/html");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".wav")) return "audio/wav";
        return "audio/mpeg";
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/www"), PORT);
        System.out.println("stub HTTP server on http://localhost:" + PORT + "/");
    }
}
