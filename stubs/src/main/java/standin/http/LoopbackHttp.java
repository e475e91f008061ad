// Stand-in support: a small HTTP server on loopback (ephemeral port) for the replacements of outside services.
package standin.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public final class LoopbackHttp implements AutoCloseable {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;

    /** Serves each path prefix with its handler on 127.0.0.1, port 0. */
    public LoopbackHttp(Map<String, HttpHandler> handlers) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handlers.forEach(http::createContext);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Stand-in HTTP");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** {@code http://127.0.0.1:<port>} */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Answers {@code code} with {@code body} as JSON, or with no body when it is null. */
    public static void reply(HttpExchange ex, int code, @Nullable Object body) throws IOException {
        try (ex) {
            if (body == null) {
                ex.sendResponseHeaders(code, -1);
                return;
            }
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** The top-level mapping of a YAML file; empty when the file does not exist. */
    public static Map<String, Object> readYaml(Path file) {
        if (!Files.isRegularFile(file)) return Map.of();
        try (InputStream in = Files.newInputStream(file)) {
            Object loaded = new Yaml().load(in);
            Map<String, Object> out = new LinkedHashMap<>();
            if (loaded instanceof Map<?, ?> map) map.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }
}
