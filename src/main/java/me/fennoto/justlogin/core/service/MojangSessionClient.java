/*
 * Checks with the session server that a client completed session authentication.
 * computeServerIdHash derives the serverId digest from the server id string, the shared secret and
 * the encoded public key. verifyHasJoined sends that digest with the username, and the client IP
 * if present, as a hasJoined query. The reply becomes VERIFIED with the UUID, canonical name and
 * textures property; 204 or 404 becomes NOT_AUTHENTICATED; any other status, a malformed body or a
 * transport failure becomes UNAVAILABLE. Apart from its HttpClient and base URL the client holds
 * no state, so calls are independent.
 */
package me.fennoto.justlogin.core.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

public final class MojangSessionClient {
    /**
     * Equals the URL that the no-argument constructor builds when the session-url property is
     * unset.
     */
    public static final String DEFAULT_HAS_JOINED_URL =
            "https://sessionserver.mojang.com/session/minecraft/hasJoined";

    /**
     * NOT_AUTHENTICATED means the server answered that no matching join exists; UNAVAILABLE covers
     * every case where no definite answer was obtained.
     */
    public enum Status { VERIFIED, NOT_AUTHENTICATED, UNAVAILABLE }

    public record HasJoinedResult(
            Status status,
            @Nullable UUID uuid,
            @Nullable String name,
            @Nullable String texturesValue,
            @Nullable String texturesSignature
    ) {
        public static HasJoinedResult notAuthenticated() {
            return new HasJoinedResult(Status.NOT_AUTHENTICATED, null, null, null, null);
        }

        public static HasJoinedResult unavailable() {
            return new HasJoinedResult(Status.UNAVAILABLE, null, null, null, null);
        }
    }

    private final HttpClient http;
    private final String hasJoinedBaseUrl;

    public MojangSessionClient() {
        // The property overrides only the host; the hasJoined path is appended and used as-is,
        // with no slash handling.
        this(System.getProperty("justlogin.mojang.session-url", "https://sessionserver.mojang.com") + "/session/minecraft/hasJoined");
    }

    public MojangSessionClient(String hasJoinedBaseUrl) {
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        // This must be the full endpoint without a query string, because verifyHasJoined appends
        // its own query starting with '?'.
        this.hasJoinedBaseUrl = hasJoinedBaseUrl;
    }

    public static String computeServerIdHash(String serverId, byte[] encodedPublicKey, byte[] sharedSecret) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The order of updates (server id, then shared secret, then public key) is part of the
            // digest; reordering them gives a different hash.
            md.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
            md.update(sharedSecret);
            md.update(encodedPublicKey);
            // BigInteger reads the digest as signed two's-complement, so a first byte with its
            // high bit set gives a leading '-'. Leading zero nibbles are dropped with no padding;
            // a digest starting 0x0f yields text starting "f".
            return new BigInteger(md.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Missing SHA-1 MessageDigest", e);
        }
    }

    public CompletableFuture<HasJoinedResult> verifyHasJoined(
            String username,
            String serverIdHash,
            @Nullable String clientIp
    ) {
        StringBuilder url = new StringBuilder(hasJoinedBaseUrl)
                .append("?username=")
                .append(URLEncoder.encode(username, StandardCharsets.UTF_8))
                .append("&serverId=")
                .append(URLEncoder.encode(serverIdHash, StandardCharsets.UTF_8));
        // A null or blank IP leaves the ip parameter out entirely instead of sending it empty.
        if (clientIp != null && !clientIp.isBlank()) {
            url.append("&ip=").append(URLEncoder.encode(clientIp, StandardCharsets.UTF_8));
        }

        HttpRequest req = HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .header("User-Agent", "JustLogin")
                .GET()
                .build();

        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    int code = resp.statusCode();
                    // A no-content or not-found reply is the server's way of saying the join was
                    // not recorded.
                    if (code == 204 || code == 404) {
                        return HasJoinedResult.notAuthenticated();
                    }
                    if (code != 200) {
                        return HasJoinedResult.unavailable();
                    }

                    try {
                        JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
                        // A 200 reply without id or name counts as an outage, not as a rejection.
                        if (!obj.has("id") || !obj.has("name")) {
                            return HasJoinedResult.unavailable();
                        }

                        // An id that is not 32 hex digits throws IllegalArgumentException, which
                        // the catch below maps to UNAVAILABLE.
                        UUID uuid = MojangApiClient.parseUndashedUuid(obj.get("id").getAsString());
                        String canonicalName = obj.get("name").getAsString();
                        String texturesValue = null;
                        String texturesSignature = null;
                        if (obj.has("properties") && obj.get("properties").isJsonArray()) {
                            for (JsonElement el : obj.getAsJsonArray("properties")) {
                                if (!el.isJsonObject()) {
                                    continue;
                                }
                                JsonObject prop = el.getAsJsonObject();
                                // Only the first property named "textures" is read, and break
                                // stops the scan. Its value or signature stays null when absent or
                                // JSON null, and the result is still VERIFIED.
                                if (prop.has("name") && "textures".equals(prop.get("name").getAsString())) {
                                    if (prop.has("value") && !prop.get("value").isJsonNull()) {
                                        texturesValue = prop.get("value").getAsString();
                                    }
                                    if (prop.has("signature") && !prop.get("signature").isJsonNull()) {
                                        texturesSignature = prop.get("signature").getAsString();
                                    }
                                    break;
                                }
                            }
                        }
                        return new HasJoinedResult(Status.VERIFIED, uuid, canonicalName, texturesValue, texturesSignature);
                    } catch (Exception ignored) {
                        return HasJoinedResult.unavailable();
                    }
                })
                .exceptionally(ex -> HasJoinedResult.unavailable());
    }
}
