package me.fennoto.justlogin.editor;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Client for a bytebin-compatible paste relay: {@code POST <base>/post} answers 201 with
 * {@code {"key":…}}, {@code GET <base>/<key>} returns the stored body. Failures complete the
 * future exceptionally with a readable message such as "HTTP 404".
 */
public final class BytebinClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient http;
    private final String baseUrl;

    public BytebinClient(String baseUrl) {
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // A trailing slash is dropped so paths join with exactly one.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Uploads the JSON body; resolves to the relay's key for it. */
    public CompletableFuture<String> upload(String json) {
        HttpRequest req = request("/post")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            String body = expectOk(resp);
            return JsonParser.parseString(body).getAsJsonObject().get("key").getAsString();
        });
    }

    /** Resolves to the raw stored body. The key is URL-encoded, so odd input just misses. */
    public CompletableFuture<String> download(String key) {
        HttpRequest req = request("/" + URLEncoder.encode(key.strip(), StandardCharsets.UTF_8)).GET().build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(BytebinClient::expectOk);
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("User-Agent", "JustLogin");
    }

    private static String expectOk(HttpResponse<String> resp) {
        if (resp.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + resp.statusCode());
        }
        return resp.body();
    }
}
