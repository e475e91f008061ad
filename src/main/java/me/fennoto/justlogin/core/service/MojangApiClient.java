/*
 * Resolves a username to an account UUID and canonical name by sending an asynchronous GET to a
 * profile-lookup endpoint, and caches the answers in memory under the lower-cased name. lookup
 * first checks the cache against the injected clock; on a miss it sends the request and maps the
 * HTTP status to a LookupResult. putCache stores only PREMIUM and NOT_FOUND results, and it reads
 * the cache lifetime from the supplier each time it stores. parseUndashedUuid is static and is
 * shared with the session and skin clients.
 */
package me.fennoto.justlogin.core.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

public final class MojangApiClient {
    public enum Status { PREMIUM, NOT_FOUND, RATE_LIMITED, ERROR }

    public record LookupResult(Status status, @Nullable UUID uuid, @Nullable String canonicalName) {}

    /**
     * expiresAt is the clock reading plus a lifetime in milliseconds, so the clock supplier must
     * return milliseconds for expiry to work.
     */
    private record CacheEntry(LookupResult result, long expiresAt) {}

    private final HttpClient http;
    private final String baseUrl;
    private final LongSupplier clock;
    private final LongSupplier cacheSecondsSupplier;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public MojangApiClient(long cacheSeconds, LongSupplier clock) {
        // The system property replaces only the host part, and the lookup path is always appended;
        // the final constructor then ensures a trailing slash.
        this(System.getProperty("justlogin.mojang.api-url", "https://api.minecraftservices.com") + "/minecraft/profile/lookup/name/", cacheSeconds, clock);
    }

    public MojangApiClient(LongSupplier cacheSecondsSupplier, LongSupplier clock) {
        this(System.getProperty("justlogin.mojang.api-url", "https://api.minecraftservices.com") + "/minecraft/profile/lookup/name/", cacheSecondsSupplier, clock);
    }

    public MojangApiClient(String baseUrl, long cacheSeconds, LongSupplier clock) {
        // A fixed lifetime is wrapped in a constant supplier, so every constructor ends in the
        // same supplier-based constructor.
        this(baseUrl, () -> cacheSeconds, clock);
    }

    public MojangApiClient(String baseUrl, LongSupplier cacheSecondsSupplier, LongSupplier clock) {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.cacheSecondsSupplier = cacheSecondsSupplier;
        this.clock = clock;
    }

    /** Drops the in-memory lookup cache. */
    public void clearCache() { cache.clear(); }

    public CompletableFuture<LookupResult> lookup(String username) {
        // The key is lower-cased with Locale.ROOT, so "Notch" and "notch" share one entry, while
        // the request URL keeps the name as given.
        String lower = username.toLowerCase(Locale.ROOT);
        // now is captured before the request is sent, so an entry's lifetime counts from the start
        // of the lookup, not from the arrival of the response.
        long now = clock.getAsLong();

        CacheEntry cached = cache.get(lower);
        // Expired entries are not removed here; they stay until they are overwritten or the map is
        // cleared.
        if (cached != null && cached.expiresAt > now) {
            return CompletableFuture.completedFuture(cached.result);
        }

        // The name is concatenated without encoding, so callers must pass URI-legal characters;
        // otherwise URI.create throws synchronously, before any future exists.
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + username))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .header("User-Agent", "JustLogin")
                .GET()
                .build();

        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            int code = resp.statusCode();
            LookupResult res;
            if (code == 200) {
                // A malformed body or a missing "id" throws inside thenApply, and the
                // exceptionally stage below turns that into ERROR.
                JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
                UUID id = parseUndashedUuid(obj.get("id").getAsString());
                String name = obj.has("name") ? obj.get("name").getAsString() : username;
                res = new LookupResult(Status.PREMIUM, id, name);
                putCache(lower, res, now);
                return res;
            }
            // 404 and 204 both mean that no such account exists, and this answer is cached for the
            // same lifetime as a hit.
            if (code == 404 || code == 204) {
                res = new LookupResult(Status.NOT_FOUND, null, null);
                putCache(lower, res, now);
                return res;
            }
            // RATE_LIMITED and ERROR are never cached, so the next call retries the endpoint.
            if (code == 429) {
                return new LookupResult(Status.RATE_LIMITED, null, null);
            }
            return new LookupResult(Status.ERROR, null, null);
        }).exceptionally(ex -> new LookupResult(Status.ERROR, null, null));
    }

    private void putCache(String lower, LookupResult res, long now) {
        // Negative supplier values clamp to 0, which disables caching; 60 seconds gives 60000 ms.
        long cacheMillis = Math.max(0L, cacheSecondsSupplier.getAsLong()) * 1000L;
        if (cacheMillis <= 0L) {
            return;
        }
        // Past 4096 entries the whole map is dropped at once, with no per-entry eviction.
        if (cache.size() > 4096) {
            cache.clear();
        }
        cache.put(lower, new CacheEntry(res, now + cacheMillis));
    }

    public static UUID parseUndashedUuid(String hex) {
        // Dashes are stripped first, so both the dashed and the undashed forms are accepted;
        // UUID.fromString then rejects input that is not hex.
        String clean = hex.replace("-", "");
        if (clean.length() != 32) throw new IllegalArgumentException("Invalid UUID hex: " + hex);
        // Re-inserts dashes in the 8-4-4-4-12 layout that UUID.fromString requires.
        String dashed = clean.substring(0, 8) + "-"
                + clean.substring(8, 12) + "-"
                + clean.substring(12, 16) + "-"
                + clean.substring(16, 20) + "-"
                + clean.substring(20);
        return UUID.fromString(dashed);
    }
}
