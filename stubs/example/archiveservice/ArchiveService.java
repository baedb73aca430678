// Stand-in for the archive service at app2.archive-service.example, which can't be had here: a small
// HTTPS server on 127.0.0.1:443 (a hosts file points the name here) that answers app_download_v2
// for the app it knows and serves that app's archive, with ranges. Its key is the JVM's default
// key store (javax.net.ssl.keyStore).
package example.archiveservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.net.ssl.SSLContext;

public class ArchiveService {
    private final HttpsServer server;

    public ArchiveService(String appId, File archive) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/app_download_v2", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean known = query != null && Arrays.stream(query.split("&"))
                    .anyMatch(pair -> URLDecoder.decode(pair, StandardCharsets.UTF_8).equals("app_id=" + appId));
            send(exchange, 200, (known
                    ? "{\"code\":200,\"data\":{\"path\":\"/archive/" + appId + ".zip\",\"size\":" + archive.length() + "}}"
                    : "{\"code\":103,\"msg\":\"应用不存在或已下架\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/archive/" + appId + ".zip", exchange -> {
            byte[] bytes = Files.readAllBytes(archive.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
            send(exchange, from > 0 ? 206 : 200, Arrays.copyOfRange(bytes, from, bytes.length));
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
