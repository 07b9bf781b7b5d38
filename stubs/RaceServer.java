// Stand-in for the race web server that UrlTest fetches its active race list from, which cannot be
// reached here. UrlTest reaches it through the JVM's proxy setting:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Start: java stubs/RaceServer.java <races-file> <port>
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RaceServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("RaceServer serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Serves GET /webclient/races.xml (any query) with the races file, read afresh for each request.
     * Any other path, or a races file that cannot be read, gets 404. Port 0 takes a free port.
     */
    public static HttpServer start(Path racesFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, racesFile));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path racesFile) throws IOException {
        URI uri = exchange.getRequestURI();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + " Cookie: " + (cookie == null ? "none" : cookie));
        if (!"/webclient/races.xml".equals(uri.getPath()) || !Files.isReadable(racesFile)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(racesFile);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        if (cookie == null) {
            exchange.getResponseHeaders().set("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
