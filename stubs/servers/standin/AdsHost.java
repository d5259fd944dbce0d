// Stand-in for the app host's house-ads service, which can't be had here: serves ads/index.php
// (POST) from stubs/ads/index.json and the ad images beside it (GET ads/<img>). The host's name is
// pointed at this machine by the JVM hosts file (stubs/jvm-hosts); tests and the start run it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class AdsHost implements AutoCloseable {
    private final HttpServer server;

    public AdsHost(int port, File adsDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ads/index.php", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "application/json", new File(adsDir, "index.json"));
            } else {
                send(exchange, 405, "text/plain", null);
            }
        });
        server.createContext("/ads/", exchange -> {
            File image = new File(adsDir, exchange.getRequestURI().getPath().substring("/ads/".length()));
            send(exchange, image.isFile() ? 200 : 404, "image/png", image.isFile() ? image : null);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, String type, File body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : Files.readAllBytes(body.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
