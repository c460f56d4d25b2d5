/*
 * Stand-in for the ad server, which can't be had here and is not rebuilt. A small HTTPS server on
 * 127.0.0.1 answers GET /adserver/ssp/v4/config/{app}/adplacements/{placement}/{format} with the
 * data file {app}/{placement}/{format}.json under stubs/adserver, and 404 where there is none. Its
 * key pair is the store that javax.net.ssl.trustStore names, which the build makes.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStub {
    private static final String PREFIX = "/adserver/ssp/v4/config/";
    private static final String DOMAIN_PROPERTY = "elviza.endpoints.domain";

    /** Starts the server once for the JVM and points the SDK at it. */
    public static synchronized void start() throws Exception {
        if (System.getProperty(DOMAIN_PROPERTY) != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Path data = Paths.get("stubs", "adserver");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, exchange -> {
            // {app}/adplacements/{placement}/{format}
            String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
            Path file = parts.length == 4 ? data.resolve(Paths.get(parts[0], parts[2], parts[3] + ".json")) : null;
            if (file != null && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(DOMAIN_PROPERTY, "localhost:" + server.getAddress().getPort());
    }
}
