/*
 * Fetches a player's signed skin by name in two steps. MojangApiClient.lookup resolves the name to
 * a UUID; fetchSignedProfile then requests that UUID's session profile with unsigned=false, and
 * parseSignedSkin extracts the textures value and signature. Outcomes of both steps are cached per
 * normalized name with different lifetimes: the configured cache seconds (at least 10) for found
 * and not-found, 30 s for rate limiting and 15 s for unavailability. The one exception is a
 * PREMIUM lookup without a UUID, which is not cached. The clock must return milliseconds, because
 * expiries are built from millisecond lifetimes. clearCache empties both this cache and the
 * wrapped name cache.
 */
package me.fennoto.justlogin.core.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

import me.fennoto.justlogin.core.security.UsernameValidator;

import org.jspecify.annotations.Nullable;

public final class MojangSkinClient {
    public static final String DEFAULT_PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";

    /**
     * This 15 s lifetime for failed lookups limits retry traffic while an endpoint is down,
     * without holding a stale failure for long.
     */
    private static final long NEGATIVE_UNAVAILABLE_TTL_MS = 15_000L;
    private static final long RATE_LIMITED_TTL_MS = 30_000L;

    public enum Status { FOUND, NOT_FOUND, RATE_LIMITED, UNAVAILABLE }

    /**
     * When built by parseSignedSkin, value and signature are always non-blank.
     */
    public record SkinData(String ownerName, UUID uuid, String value, String signature) {}

    public record SkinLookupResult(Status status, @Nullable SkinData skin) {
        public static SkinLookupResult found(SkinData skin) {
            return new SkinLookupResult(Status.FOUND, skin);
        }

        public static SkinLookupResult notFound() {
            return new SkinLookupResult(Status.NOT_FOUND, null);
        }

        public static SkinLookupResult rateLimited() {
            return new SkinLookupResult(Status.RATE_LIMITED, null);
        }

        public static SkinLookupResult unavailable() {
            return new SkinLookupResult(Status.UNAVAILABLE, null);
        }
    }

    private record CacheEntry(SkinLookupResult result, long expiresAtMillis) {}

    private final MojangApiClient mojangApi;
    private final HttpClient http;
    private final String sessionProfileBaseUrl;
    private final Duration requestTimeout;
    private final LongSupplier cacheSecondsSupplier;
    private final LongSupplier clock;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public MojangSkinClient(MojangApiClient mojangApi, LongSupplier cacheSecondsSupplier, LongSupplier clock) {
        // The default timeout is 3000 ms, and only the session host comes from the system
        // property.
        this(mojangApi, System.getProperty("justlogin.mojang.session-url", "https://sessionserver.mojang.com") + "/session/minecraft/profile/", 3_000L, cacheSecondsSupplier, clock);
    }

    public MojangSkinClient(
            MojangApiClient mojangApi,
            String sessionProfileBaseUrl,
            long requestTimeoutMillis,
            LongSupplier cacheSecondsSupplier,
            LongSupplier clock
    ) {
        this.mojangApi = mojangApi;
        this.sessionProfileBaseUrl = sessionProfileBaseUrl.endsWith("/")
                ? sessionProfileBaseUrl : sessionProfileBaseUrl + "/";
        // The timeout is clamped to at least 500 ms, so 100 becomes 500; the same Duration serves
        // as both the connect timeout and the per-request timeout.
        this.requestTimeout = Duration.ofMillis(Math.max(500L, requestTimeoutMillis));
        this.http = HttpClient.newBuilder()
                .connectTimeout(requestTimeout)
                .build();
        this.cacheSecondsSupplier = cacheSecondsSupplier;
        this.clock = clock;
    }

    /** Drops the skin lookup cache plus the underlying MojangApiClient name→uuid cache. */
    public void clearCache() {
        cache.clear();
        mojangApi.clearCache();
    }

    public CompletableFuture<SkinLookupResult> fetchByUsername(String username) {
        // A null or blank name answers NOT_FOUND immediately, with no network call and no cache
        // entry.
        if (username == null || username.isBlank()) {
            return CompletableFuture.completedFuture(SkinLookupResult.notFound());
        }

        // The cache key comes from UsernameValidator.normalizeLower on the stripped name, while
        // the lookup itself uses the stripped name as given.
        String key = UsernameValidator.normalizeLower(username.strip());
        long now = clock.getAsLong();
        CacheEntry cached = cache.get(key);
        // The comparison is strict, so an entry is already stale at exactly expiresAtMillis.
        if (cached != null && now < cached.expiresAtMillis()) {
            return CompletableFuture.completedFuture(cached.result());
        }

        // The switch covers every MojangApiClient status. That client may answer from its own
        // cache, so a fresh miss here can still resolve without an HTTP call.
        return mojangApi.lookup(username.strip()).thenCompose(lookup -> switch (lookup.status()) {
            case NOT_FOUND -> {
                SkinLookupResult nf = SkinLookupResult.notFound();
                // The clock is re-read when the lookup completes, so this lifetime runs from the
                // answer, not from the request.
                putCache(key, nf, positiveCacheMillis(), clock.getAsLong());
                yield CompletableFuture.completedFuture(nf);
            }
            case RATE_LIMITED -> {
                SkinLookupResult rl = SkinLookupResult.rateLimited();
                putCache(key, rl, RATE_LIMITED_TTL_MS, clock.getAsLong());
                yield CompletableFuture.completedFuture(rl);
            }
            case ERROR -> {
                SkinLookupResult unavail = SkinLookupResult.unavailable();
                putCache(key, unavail, NEGATIVE_UNAVAILABLE_TTL_MS, clock.getAsLong());
                yield CompletableFuture.completedFuture(unavail);
            }
            case PREMIUM -> {
                // A PREMIUM result without a UUID returns UNAVAILABLE and is not cached, so the
                // next call retries.
                if (lookup.uuid() == null) {
                    yield CompletableFuture.completedFuture(SkinLookupResult.unavailable());
                }
                // The canonical spelling is preferred, and the stripped input is used only when
                // the lookup gave no name.
                String resolvedName = lookup.canonicalName() != null ? lookup.canonicalName() : username.strip();
                yield fetchSignedProfile(key, lookup.uuid(), resolvedName);
            }
        });
    }

    private CompletableFuture<SkinLookupResult> fetchSignedProfile(String cacheKey, UUID uuid, String fallbackName) {
        // Gives the 32 lowercase hex digits without dashes that go into the profile path.
        String undashed = uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
        // unsigned=false asks for the signed form of the profile, which parseSignedSkin requires.
        URI uri = URI.create(sessionProfileBaseUrl + undashed + "?unsigned=false");
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(requestTimeout)
                .header("Accept", "application/json")
                .header("User-Agent", "JustLogin")
                .GET()
                .build();

        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    long now = clock.getAsLong();
                    int code = resp.statusCode();
                    // 204 and 404 mean that no profile exists for this UUID, cached as not-found.
                    if (code == 204 || code == 404) {
                        SkinLookupResult nf = SkinLookupResult.notFound();
                        putCache(cacheKey, nf, positiveCacheMillis(), now);
                        return nf;
                    }
                    if (code == 429) {
                        SkinLookupResult rl = SkinLookupResult.rateLimited();
                        putCache(cacheKey, rl, RATE_LIMITED_TTL_MS, now);
                        return rl;
                    }
                    if (code != 200) {
                        SkinLookupResult unavail = SkinLookupResult.unavailable();
                        putCache(cacheKey, unavail, NEGATIVE_UNAVAILABLE_TTL_MS, now);
                        return unavail;
                    }

                    // A 200 reply without a complete textures property is cached as NOT_FOUND for
                    // at most 30 s; with 300 cache seconds, min(300000, 30000) gives 30000 ms.
                    SkinData parsed = parseSignedSkin(resp.body(), uuid, fallbackName);
                    if (parsed == null) {
                        SkinLookupResult nf = SkinLookupResult.notFound();
                        putCache(cacheKey, nf, Math.min(positiveCacheMillis(), RATE_LIMITED_TTL_MS), now);
                        return nf;
                    }

                    SkinLookupResult found = SkinLookupResult.found(parsed);
                    putCache(cacheKey, found, positiveCacheMillis(), now);
                    return found;
                })
                .exceptionally(ex -> {
                    SkinLookupResult unavail = SkinLookupResult.unavailable();
                    putCache(cacheKey, unavail, NEGATIVE_UNAVAILABLE_TTL_MS, clock.getAsLong());
                    return unavail;
                });
    }

    /**
     * Returns null for a blank body, malformed JSON, missing properties, or a textures entry
     * without both a non-blank value and a signature. Owner and UUID fall back to the arguments
     * when the body omits them.
     */
    static @Nullable SkinData parseSignedSkin(@Nullable String body, UUID fallbackUuid, String fallbackName) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            String owner = obj.has("name") && !obj.get("name").isJsonNull()
                    ? obj.get("name").getAsString() : fallbackName;
            UUID parsedUuid = obj.has("id") && !obj.get("id").isJsonNull()
                    ? MojangApiClient.parseUndashedUuid(obj.get("id").getAsString()) : fallbackUuid;

            if (!obj.has("properties") || !obj.get("properties").isJsonArray()) {
                return null;
            }

            JsonArray props = obj.getAsJsonArray("properties");
            // Textures entries that lack a value or signature are skipped, and the scan continues
            // to the first complete one.
            for (JsonElement el : props) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject prop = el.getAsJsonObject();
                String propName = prop.has("name") && !prop.get("name").isJsonNull()
                        ? prop.get("name").getAsString() : null;
                if (!"textures".equals(propName)) {
                    continue;
                }

                String val = prop.has("value") && !prop.get("value").isJsonNull()
                        ? prop.get("value").getAsString() : null;
                String sig = prop.has("signature") && !prop.get("signature").isJsonNull()
                        ? prop.get("signature").getAsString() : null;
                if (val != null && !val.isBlank() && sig != null && !sig.isBlank()) {
                    return new SkinData(owner, parsedUuid, val, sig);
                }
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private long positiveCacheMillis() {
        // The 10 s floor means 0 or negative settings still cache positive results for 10000 ms;
        // unlike MojangApiClient, this caching cannot be disabled.
        return Math.max(10L, cacheSecondsSupplier.getAsLong()) * 1000L;
    }

    private void putCache(String key, SkinLookupResult result, long ttlMillis, long now) {
        if (ttlMillis <= 0) {
            return;
        }
        // Past 4096 entries the whole map is cleared at once instead of evicting single entries.
        if (cache.size() > 4_096) {
            cache.clear();
        }
        cache.put(key, new CacheEntry(result, now + ttlMillis));
    }
}
