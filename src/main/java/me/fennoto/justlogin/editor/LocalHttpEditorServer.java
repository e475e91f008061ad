/*
 * Serves a bundled HTML editor page and a small in-memory blob store over HTTP, bound only to a
 * loopback address. start checks the bind address, loads the page from the classpath and routes
 * every request to handle. Each request first drops expired blobs and is refused if its Host
 * header is not a loopback name. A POST to /post stores the body under a fresh random key and
 * returns that key as JSON, and a GET of /<key> returns the stored bytes until the entry expires.
 * All request threads share the blob map, and close clears it.
 */
package me.fennoto.justlogin.editor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Loopback-only HTTP server for the embedded web editor. Holds edit blobs in memory only
 * (max {@value #MAX_STORED_BLOBS} keys, TTL {@value #BLOB_TTL_MILLIS} ms). Must be bound
 * to a loopback address.
 */
public final class LocalHttpEditorServer implements AutoCloseable {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; larger POST bodies get 413.
     */
    private static final int MAX_BODY_BYTES = 2 * 1024 * 1024;
    /**
     * Once the map holds this many entries, one entry is evicted before each new insert.
     */
    private static final int MAX_STORED_BLOBS = 64;
    /** 30 minutes. */
    private static final long BLOB_TTL_MILLIS = 30L * 60L * 1000L;

    private static final SecureRandom RNG = new SecureRandom();
    private static final String INDEX_RESOURCE = "/web-editor/index.html";

    /**
     * Sent only with the HTML page response.
     */
    private static final String CSP =
            "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
            "connect-src 'self' https: http://localhost:* http://127.0.0.1:*;";

    private final HttpServer server;
    private final int port;
    private final byte[] htmlBytes;

    /** Payload + stamp for TTL pruning. */
    private record StoredBlob(byte[] json, long expiresAt) {}

    /**
     * Concurrent map because each request runs on its own virtual thread, so pruning, eviction and
     * lookups can overlap.
     */
    private final Map<String, StoredBlob> blobs = new ConcurrentHashMap<>();

    private LocalHttpEditorServer(HttpServer server, int port, byte[] htmlBytes) {
        this.server = server;
        this.port = port;
        this.htmlBytes = htmlBytes;
    }

    /**
     * Binds to the given loopback host (default {@code 127.0.0.1}) and port, then starts serving.
     */
    public static LocalHttpEditorServer start(String bindHost, int port) throws IOException {
        // Null or blank falls back to IPv4 loopback; other values are trimmed before resolving.
        String host = (bindHost == null || bindHost.isBlank()) ? "127.0.0.1" : bindHost.trim();
        InetAddress addr = InetAddress.getByName(host);
        // Checked before any socket is created, so a non-loopback host is never bound.
        if (!addr.isLoopbackAddress()) {
            throw new IllegalArgumentException(
                    "editor.local-http.bind must be a loopback address (e.g. 127.0.0.1), refused: " + host);
        }
        // Loaded before binding, so a missing resource fails start without opening a port.
        byte[] html = loadIndexHtml();
        HttpServer http = HttpServer.create(new InetSocketAddress(addr, port), 16);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        // The port is read back from the bound socket, so passing 0 makes port() and baseUrl()
        // report the port the OS assigned.
        LocalHttpEditorServer instance = new LocalHttpEditorServer(
                http, http.getAddress().getPort(), html);
        http.createContext("/", instance::handle);
        http.start();
        return instance;
    }

    public int port() {
        return port;
    }

    /** @return {@code http://127.0.0.1:<port>} — always IPv4 loopback for the browser. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private void handle(HttpExchange ex) throws IOException {
        // try-with-resources closes the exchange on every return path, including when an
        // IOException is thrown.
        try (HttpExchange exchange = ex) {
            pruneExpired();
            // Checked before routing, so a bad Host is refused on every path, the page included.
            if (!isAllowedHost(ex.getRequestHeaders())) {
                sendText(ex, 403, "{\"error\":\"forbidden host\"}");
                return;
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();

            // Routes are tried in order: page, upload, then any other GET as a key lookup;
            // everything else gets 404.
            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                var h = ex.getResponseHeaders();
                h.set("Content-Type", "text/html; charset=utf-8");
                h.set("Content-Security-Policy", CSP);
                h.set("X-Content-Type-Options", "nosniff");
                h.set("Cache-Control", "no-store");
                send(ex, 200, htmlBytes);
                return;
            }

            if ("POST".equals(method) && "/post".equals(path)) {
                // Origin is checked only for uploads; reads rely on the Host check and on knowing
                // the random key.
                if (!isAllowedOrigin(ex.getRequestHeaders())) {
                    sendText(ex, 403, "{\"error\":\"forbidden origin\"}");
                    return;
                }
                // Null means the limit was exceeded; an empty body is accepted and stored as zero
                // bytes.
                byte[] body = readBounded(ex.getRequestBody(), MAX_BODY_BYTES);
                if (body == null) {
                    sendText(ex, 413, "{\"error\":\"payload too large\"}");
                    return;
                }
                if (blobs.size() >= MAX_STORED_BLOBS) {
                    evictOldest();
                }
                String key = randomKey();
                // Expiry is fixed at insert time, 1,800,000 ms later; reads do not extend it.
                blobs.put(key, new StoredBlob(body, System.currentTimeMillis() + BLOB_TTL_MILLIS));
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                send(ex, 201, ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }

            if ("GET".equals(method) && path != null && path.length() > 1) {
                String key = path.substring(1);
                // Keys from randomKey are 12 URL-safe Base64 characters and pass this check. Other
                // shapes, such as paths with extra slashes, get 404 without touching the map.
                if (!key.matches("^[a-zA-Z0-9_-]{1,64}$")) {
                    sendText(ex, 404, "{\"error\":\"not found\"}");
                    return;
                }
                StoredBlob blob = blobs.get(key);
                // Catches an entry that expired after this request's prune ran.
                if (blob == null || blob.expiresAt() < System.currentTimeMillis()) {
                    blobs.remove(key);
                    sendText(ex, 404, "{\"error\":\"not found\"}");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                send(ex, 200, blob.json());
                return;
            }

            sendText(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** DNS-rebinding mitigation: Host must be one of the loopback hostnames we bound. */
    private boolean isAllowedHost(Headers reqHeaders) {
        List<String> hosts = reqHeaders.get("Host");
        if (hosts == null || hosts.size() != 1) {
            return false;
        }
        String h = hosts.getFirst().trim().toLowerCase(Locale.ROOT);
        return h.equals("127.0.0.1") || h.equals("127.0.0.1:" + port)
                || h.equals("localhost") || h.equals("localhost:" + port)
                || h.equals("[::1]") || h.equals("[::1]:" + port);
    }

    /** Checks {@code Origin} when present; requests without it are allowed. */
    private static boolean isAllowedOrigin(Headers reqHeaders) {
        String rawOrigin = reqHeaders.getFirst("Origin");
        if (rawOrigin == null || rawOrigin.isBlank()) {
            return true; // non-browser client (curl, tests)
        }
        String o = rawOrigin.trim().toLowerCase(Locale.ROOT);
        // Apart from the one fixed HTTPS origin, any plain-http loopback origin passes, with or
        // without a port of up to five digits.
        return o.equals("https://editor.example")
                || o.matches("^http://(127\\.0\\.0\\.1|localhost|\\[::1\\])(:[0-9]{1,5})?$");
    }

    /**
     * Removing through a ConcurrentHashMap iterator does not throw when other threads update the
     * map at the same time.
     */
    private void pruneExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, StoredBlob>> it = blobs.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().expiresAt() < now) {
                it.remove();
            }
        }
    }

    /**
     * Every entry gets the same TTL, so the smallest expiresAt marks the earliest insert. On an
     * empty map nothing is removed.
     */
    private void evictOldest() {
        String oldestKey = null;
        long oldestExp = Long.MAX_VALUE;
        for (var e : blobs.entrySet()) {
            if (e.getValue().expiresAt() < oldestExp) {
                oldestExp = e.getValue().expiresAt();
                oldestKey = e.getKey();
            }
        }
        if (oldestKey != null) {
            blobs.remove(oldestKey);
        }
    }

    private static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        // Asks for one byte more than the limit: getting 2,097,153 bytes shows the body is too
        // large without reading the rest of the stream.
        byte[] buf = in.readNBytes(maxBytes + 1);
        return buf.length > maxBytes ? null : buf;
    }

    private static void sendText(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        // For an empty array the length argument is 0, which HttpExchange treats as chunked output
        // of unknown length rather than as no body.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String randomKey() {
        // 9 random bytes are 72 bits; Base64 turns every 3 bytes into 4 characters, giving a
        // 12-character key with no padding.
        byte[] b = new byte[9];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] loadIndexHtml() throws IOException {
        try (InputStream in = LocalHttpEditorServer.class.getResourceAsStream(INDEX_RESOURCE)) {
            // Fails with a NullPointerException naming the path when the page is not on the
            // classpath.
            Objects.requireNonNull(in, "Missing bundled resource: " + INDEX_RESOURCE);
            return in.readAllBytes();
        }
    }

    @Override
    public void close() {
        // Blobs are cleared first; stop(0) does not wait for exchanges still in progress.
        blobs.clear();
        server.stop(0);
    }
}
