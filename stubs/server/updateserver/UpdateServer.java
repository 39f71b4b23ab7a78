package updateserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update server at AppBuildConfig.API_URL, reached as the JVM's HTTP proxy.
 * version/check answers status 1 with the folder's version.json, or status 0 when there is none;
 * any other path serves the folder's file of that name.
 */
public class UpdateServer {

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                byte[] body;
                if (path.endsWith("/version/check")) {
                    File version = new File(folder, "version.json");
                    body = (version.isFile()
                            ? "{\"status\":1,\"msg\":\"ok\",\"data\":" + Files.readString(version.toPath()) + "}"
                            : "{\"status\":0,\"msg\":\"no version\"}").getBytes(UTF_8);
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
