// Replacement of Mojang's profile API and session server, written from the plug-in's HTTP clients
// (MojangApiClient, MojangSkinClient, MojangSessionClient) and the client half of the session
// protocol: answers from a profiles file (mojang-profiles.yml) and the joins clients recorded.
package standin.mojang;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jspecify.annotations.Nullable;
import standin.http.LoopbackHttp;

/**
 * Paths, on one loopback server (both hosts' paths differ):
 * <ul>
 *   <li>{@code GET /minecraft/profile/lookup/name/<name>} → 200 {@code {id, name}} or 404;</li>
 *   <li>{@code GET /session/minecraft/profile/<undashed uuid>[?unsigned=false]} → 200 {@code {id, name,
 *       properties: [{name: textures, value[, signature]}]}} (signature only with unsigned=false) or 204;</li>
 *   <li>{@code POST /session/minecraft/join} {@code {accessToken, selectedProfile, serverId}} → 204, or 403
 *       for a blank token or an unknown profile; the join is recorded;</li>
 *   <li>{@code GET /session/minecraft/hasJoined?username=&serverId=[&ip=]} → 200 with the signed profile when
 *       that name joined with that server id, else 204. The ip is not compared: every client here is local.</li>
 * </ul>
 * The profiles file is read on each request, so edits apply at once. Its format:
 * <pre>
 * Name:
 *   uuid: 0f0e...     # dashed or not
 *   textures: ...     # the base64 textures property value
 *   signature: ...    # its signature
 * </pre>
 */
public final class MojangServer implements AutoCloseable {
    public record Profile(String name, UUID id, @Nullable String textures, @Nullable String signature) {}

    private final Path profilesFile;
    private final Set<String> joins = ConcurrentHashMap.newKeySet();
    private final LoopbackHttp http;

    private MojangServer(Path profilesFile) {
        this.profilesFile = profilesFile;
        this.http = new LoopbackHttp(Map.of(
                "/minecraft/profile/lookup/name/", this::lookup,
                "/session/minecraft/profile/", this::profile,
                "/session/minecraft/join", this::join,
                "/session/minecraft/hasJoined", this::hasJoined));
    }

    /** Starts on an ephemeral loopback port; writes a sample profiles file when there is none. */
    public static MojangServer start(Path profilesFile) {
        if (!Files.exists(profilesFile)) writeSample(profilesFile);
        return new MojangServer(profilesFile);
    }

    /** {@code http://127.0.0.1:<port>}, the base of both the API and the session paths. */
    public String baseUrl() {
        return http.baseUrl();
    }

    /**
     * The client half of the session protocol, as {@code POST /session/minecraft/join} records it:
     * the named premium player joined a server whose server-id hash is {@code serverIdHash}.
     * False when no profile has that name.
     */
    public boolean recordJoin(String name, String serverIdHash) {
        Profile p = byName(name);
        if (p == null) return false;
        joins.add(joinKey(p.name(), serverIdHash));
        return true;
    }

    @Override
    public void close() {
        http.close();
    }

    // ---- profiles ----

    public List<Profile> profiles() {
        List<Profile> out = new ArrayList<>();
        LoopbackHttp.readYaml(profilesFile).forEach((name, body) -> {
            if (!(body instanceof Map<?, ?> m) || m.get("uuid") == null) return;
            out.add(new Profile(name, uuid(m.get("uuid").toString()),
                    m.get("textures") == null ? null : m.get("textures").toString(),
                    m.get("signature") == null ? null : m.get("signature").toString()));
        });
        return out;
    }

    private @Nullable Profile byName(String name) {
        for (Profile p : profiles()) if (p.name().equalsIgnoreCase(name)) return p;
        return null;
    }

    private @Nullable Profile byId(String undashed) {
        for (Profile p : profiles()) if (undashed(p.id()).equalsIgnoreCase(undashed)) return p;
        return null;
    }

    // ---- handlers ----

    private void lookup(HttpExchange ex) throws IOException {
        Profile p = byName(lastSegment(ex));
        LoopbackHttp.reply(ex, p == null ? 404 : 200, p == null
                ? Map.of("path", ex.getRequestURI().getPath(), "errorMessage", "Couldn't find any profile with name " + lastSegment(ex))
                : Map.of("id", undashed(p.id()), "name", p.name()));
    }

    private void profile(HttpExchange ex) throws IOException {
        Profile p = byId(lastSegment(ex));
        boolean signed = "false".equals(query(ex).get("unsigned"));
        LoopbackHttp.reply(ex, p == null ? 204 : 200, p == null ? null : json(p, signed));
    }

    private void join(HttpExchange ex) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            LoopbackHttp.reply(ex, 400, Map.of("error", "IllegalArgumentException", "errorMessage", "Bad request"));
            return;
        }
        String token = text(body, "accessToken");
        String serverId = text(body, "serverId");
        Profile p = text(body, "selectedProfile").isEmpty() ? null : byId(text(body, "selectedProfile").replace("-", ""));
        if (!"POST".equals(ex.getRequestMethod()) || token.isBlank() || p == null || serverId.isEmpty()) {
            LoopbackHttp.reply(ex, 403, Map.of("error", "ForbiddenOperationException", "errorMessage", "Invalid token"));
            return;
        }
        joins.add(joinKey(p.name(), serverId));
        LoopbackHttp.reply(ex, 204, null);
    }

    private void hasJoined(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Profile p = byName(q.getOrDefault("username", ""));
        boolean joined = p != null && joins.contains(joinKey(p.name(), q.getOrDefault("serverId", "")));
        LoopbackHttp.reply(ex, joined ? 200 : 204, joined ? json(p, true) : null);
    }

    // ---- helpers ----

    private static Map<String, Object> json(Profile p, boolean signed) {
        List<Map<String, String>> properties = new ArrayList<>();
        if (p.textures() != null) {
            Map<String, String> textures = new HashMap<>(Map.of("name", "textures", "value", p.textures()));
            if (signed && p.signature() != null) textures.put("signature", p.signature());
            properties.add(textures);
        }
        return Map.of("id", undashed(p.id()), "name", p.name(), "properties", properties);
    }

    private static String joinKey(String name, String serverId) {
        return name.toLowerCase(Locale.ROOT) + " " + serverId;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String lastSegment(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String undashed(UUID id) {
        return id.toString().replace("-", "");
    }

    private static UUID uuid(String text) {
        String hex = text.replace("-", "");
        return UUID.fromString(hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
    }

    private static void writeSample(Path file) {
        UUID id = UUID.nameUUIDFromBytes("Skinsmith".getBytes(StandardCharsets.UTF_8));
        String textures = Base64.getEncoder().encodeToString(("{\"profileId\":\"" + undashed(id)
                + "\",\"profileName\":\"Skinsmith\",\"textures\":{\"SKIN\":{\"url\":\"http://textures.invalid/skinsmith\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString("not checked by anything here".getBytes(StandardCharsets.UTF_8));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, """
                    # Premium profiles the Mojang stand-in knows: name -> uuid, skin textures value and signature.
                    Skinsmith:
                      uuid: %s
                      textures: %s
                      signature: %s
                    """.formatted(id, textures, signature));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
