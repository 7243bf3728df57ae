/*
 * Stand-in for the regions server, the host the app fetches its list of downloadable map regions
 * from (LocalMapRepository, RegionsApi: GET /regions.json). A small HTTP server on 127.0.0.1 at a
 * free port that serves the regions JSON file it is given at /regions.json; every other path is
 * 404. A test points the app at it with System.setProperty("regions.base.url", server.url()).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RegionsServer implements Closeable {

    private final HttpServer server;

    public RegionsServer(Path regionsJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The file is read anew on each request, so a test can rewrite it between fetches; a
            // query string does not affect the path match.
            byte[] body = "/regions.json".equals(exchange.getRequestURI().getPath())
                    ? Files.readAllBytes(regionsJson) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** The base URL, http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
