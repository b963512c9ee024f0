/*
 * Stand-in for the station's servers, which can't be reached here: public.radio.co's status API and
 * streamer.radio.co's stream. An HTTPS server on 127.0.0.1:443 that serves a station folder:
 * GET /stations/<any id>/status answers its status.json as the file reads at that moment, and
 * GET /<any mount>/listen streams its stream.wav. stubs/hosts points both host names here, and the
 * JVM trusts the server's key store (see pom.xml).
 */
package radio;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer implements AutoCloseable {

    private final HttpsServer server;

    /** Serves the folder named by the "station" property. */
    public StationServer() throws Exception {
        this(new File(System.getProperty("station")));
    }

    public StationServer(File station) throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = null;
            String type = null;
            if (path.matches("/stations/[^/]+/status")) {
                file = new File(station, "status.json");
                type = "application/json";
            } else if (path.matches("/[^/]+/listen")) {
                file = new File(station, "stream.wav");
                type = "audio/wav";
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
