/*
 * Creates a key pair with the JDK's keytool and serves it from a loopback HTTPS server that stores
 * each request body and answers 204. A loopback proxy socket has an accept thread that starts one
 * tunnel thread per connection. The constructor points the JVM-wide default ProxySelector and
 * trust-store properties at these, keeping the earlier values, and close puts those values back
 * before shutting the proxy and the server. Because these settings are global, only one listener
 * should be open at a time, and it should be closed, as with try-with-resources.
 */
package com.obsavex.playerauctions;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Receives what the Discord webhook library posts. That library always posts to
 * https://discord.com/api/…, whatever host the configured URL names, so this listener is an HTTP
 * proxy (made the JVM's default while it runs) whose tunnels to discord.com end in a local HTTPS
 * server with a self-signed certificate for discord.com (made the trusted one while it runs). Any
 * other tunnel is refused.
 */
final class WebhookListener implements AutoCloseable {

    /**
     * System properties that the default SSL setup reads; index i here matches trust[i] in the
     * constructor and previousTrust[i].
     */
    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /** The bodies posted, in order. */
    final List<String> posts = new CopyOnWriteArrayList<>();

    private final HttpsServer https;
    private final ServerSocket proxy;
    /**
     * Field initialisers run before the constructor body, so this is the selector in place before
     * setDefault replaces it.
     */
    private final ProxySelector previousSelector = ProxySelector.getDefault();
    private final String[] previousTrust = new String[TRUST.length];

    WebhookListener(Path dir) throws Exception {
        Path store = dir.resolve("discord.p12");
        // keytool is taken from the running JDK's bin folder, so it does not depend on PATH; the
        // SAN entry lets hostname checks for discord.com pass.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "discord", "-keyalg", "RSA", "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com",
                "-validity", "2").inheritIO().start();
        // waitFor blocks until the keystore file is written; a nonzero exit ends construction
        // before any global setting is changed.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given: the server only presents its own key and checks no client
        // certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);

        this.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.https.createContext("/", exchange -> {
            this.posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        this.https.start();
        // Port 0 lets the system choose; the bound address is read back at the end of the
        // constructor for the ProxySelector.
        this.proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);

        // These values follow the order of TRUST: the generated store becomes the trust store, so
        // its self-signed certificate is accepted.
        String[] trust = {store.toString(), "secret", "PKCS12"};
        for (int i = 0; i < TRUST.length; i++) {
            this.previousTrust[i] = System.getProperty(TRUST[i]);
            System.setProperty(TRUST[i], trust[i]);
        }
        // ProxySelector.of sends every URI through this proxy; tunnel turns away all but
        // discord.com.
        ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) this.proxy.getLocalSocketAddress()));
    }

    /** The posts so far, after waiting up to ten seconds for there to be at least that many. */
    List<String> awaitPosts(int count) throws InterruptedException {
        // 100 polls of 100 ms make the ten seconds; the list is returned even if fewer posts
        // arrived, so callers must check its size.
        for (int i = 0; i < 100 && this.posts.size() < count; i++) Thread.sleep(100);
        return this.posts;
    }

    private void accept() {
        // close shuts the socket, which makes accept throw, and the catch ends the loop.
        while (!this.proxy.isClosed()) {
            try {
                Socket client = this.proxy.accept();
                daemon(() -> this.tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            // The request head is read one byte at a time up to the blank line, so nothing past
            // the header is taken from the stream; each byte becomes one char.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int read = in.read();
                // If the stream ends before the blank line, the connection is dropped.
                if (read < 0) return;
                head.append((char) read);
            }
            // Only this exact host and port is tunnelled; the trailing space keeps out, for
            // example, discord.com:4430.
            if (!head.toString().startsWith("CONNECT discord.com:443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // Every accepted tunnel goes to the local HTTPS server, which presents the discord.com
            // certificate.
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), this.https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Copying from server to client runs on its own thread while this one copies from
                // client to server; when the client side ends, closing the server socket makes the
                // other copy fail and stop quietly.
                daemon(() -> {
                    try {
                        server.getInputStream().transferTo(out);
                    } catch (IOException ignored) {
                    }
                });
                in.transferTo(server.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Daemon threads keep a blocked accept or copy from holding the JVM open.
     */
    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "webhook-listener");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(this.previousSelector);
        for (int i = 0; i < TRUST.length; i++) {
            // setProperty rejects a null value, so a property that was unset before is cleared
            // instead.
            if (this.previousTrust[i] == null) System.clearProperty(TRUST[i]);
            else System.setProperty(TRUST[i], this.previousTrust[i]);
        }
        // Closing the proxy socket ends the accept loop; stop(0) shuts the HTTPS server without
        // waiting for exchanges still open.
        this.proxy.close();
        this.https.stop(0);
    }
}
