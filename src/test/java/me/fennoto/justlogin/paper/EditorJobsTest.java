/*
 * Drives the web editor round trip with the test acting as the browser page. startWithPlayers
 * reserves a free port, turns on the loopback editor host and sets `base`. openEditor runs the
 * editor command, reads the printed link, takes the key from its fragment and the code from its
 * query, then fetches and decrypts the exported payload. save encrypts a change document with that
 * same key, posts it and returns the code that `/jl applyedits` accepts. Because `base`, `key` and
 * `payload` are filled in that order, each test calls startWithPlayers, then openEditor, and only
 * then save or id.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.crypto.SecretKey;

import me.fennoto.justlogin.editor.EditorCrypto;
import me.fennoto.justlogin.editor.EditorModels;

import org.junit.jupiter.api.Test;

/** /jl editor and /jl applyedits through the local loopback editor host; the test plays the web page. */
class EditorJobsTest extends PluginTest {

    /**
     * One shared instance for all JSON work: building envelopes, reading the payload and writing
     * change documents.
     */
    private static final Gson GSON = new Gson();
    private final HttpClient http = HttpClient.newHttpClient();
    private String base;
    /**
     * Set by openEditor from the link fragment; save must encrypt with this same key or the plugin
     * could not read the posted changes.
     */
    private SecretKey key;
    private EditorModels.EditorPayload payload;

    @Test
    void editorExportThenApplyEditsAndConfirm() throws Exception {
        startWithPlayers("Steve", "Alex");
        openEditor("/jl editor");
        // The export has one row per registered player; save and id look up account ids in it.
        assertEquals(2, payload.totalAccounts());

        // The host's root path serves the editor page itself as HTML, separate from the blob
        // paths.
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().toLowerCase().contains("<html"), page.body());

        // The two booleans show up below as premium=true and forcePw=true. The second player's id
        // goes in the delete list.
        String code = save(List.of(new EditorModels.AccountUpdate(id("Steve"), true, true)), List.of(id("Alex")));
        // The first apply only previews: it prints counts and per-row lines and changes nothing
        // until confirm.
        send("/jl applyedits " + code, "\\[console\\].*2 change\\(s\\), 0 conflict\\(s\\)");
        server.awaitLine("\\[console\\] +- Alex: DELETE");
        server.awaitLine("\\[console\\] +- Steve: premium=true, forcePw=true");
        server.awaitLine("\\[console\\].*Apply these changes with /jl applyedits confirm");

        send("/jl applyedits confirm", "\\[console\\].*Applied 2 change\\(s\\), skipped 0 conflict\\(s\\)");
        // Online players are refreshed, each on its own thread: the deleted one is kicked, the other must change password.
        String refreshed = "Alex \\[kicked\\].*deleted|Steve .*An admin requires you to change your password";
        // Each player is refreshed on its own thread, so the two lines can come in either order.
        // Each wait accepts either alternative, and the joined text must hold both.
        String both = server.awaitLine(refreshed) + server.awaitLine(refreshed);
        assertTrue(both.contains("Alex [kicked]") && both.contains("Steve "), both);
        send("/jl status Steve", "\\[console\\].*premium true .*must change password true");
        send("/jl status Alex", "\\[console\\].*No account named Alex");
        // Confirm empties the pending set, so a second confirm has nothing left to apply.
        send("/jl applyedits confirm", "\\[console\\].*There are no changes waiting");
    }

    @Test
    void staleRowsBecomeConflictsAndBadCodesFail() throws Exception {
        startWithPlayers("Steve");
        openEditor("/jl editor 1");
        // An unknown code makes the relay answer 404, which the command reports as an editor
        // error.
        send("/jl applyedits NoSuchCode1", "\\[console\\].*Editor error: .*HTTP 404");

        // Changed on the server after the export: the edit becomes a conflict and is not applied.
        send("/jl forcepw Steve true", "\\[console\\].*Steve");
        // The row now differs from the export because forcepw was changed on the server, so the
        // whole edit becomes a conflict.
        String code = save(List.of(new EditorModels.AccountUpdate(id("Steve"), true, false)), List.of());
        send("/jl applyedits " + code, "\\[console\\].*There are no changes to apply");
        send("/jl applyedits confirm", "\\[console\\].*Applied 0 change\\(s\\)");
        // premium stays null, so the premium half of the conflicting edit was dropped along with
        // the forced-change half.
        send("/jl status Steve", "\\[console\\].*premium null .*must change password true");
    }

    private void startWithPlayers(String... names) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed at once so the plugin can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start("login.ui=command", "editor.local-http.enabled=true", "editor.local-http.port=" + port);
        base = "http://127.0.0.1:" + port;
        for (String name : names) joinRegistered(name, "Sup3r-secret");
    }

    /** Runs the command, opens the printed link as the page does: blob from the relay, key from the fragment. */
    private void openEditor(String command) throws Exception {
        send(command, "\\[console\\].*Editor ready with");
        // Keeps only the text after "Link: ", which is the URL.
        String url = server.awaitLine("\\[console\\].*Link: ").replaceAll(".*Link: ", "").strip();
        assertTrue(url.startsWith(base + "/?session="), url);
        // Pulls the value of the `code` query parameter, stopping at the next `&` or `#`.
        String code = url.replaceAll(".*[?&]code=([^&#]+).*", "$1");
        // The key is everything after '#'. No request the test makes includes the fragment.
        key = EditorCrypto.decodeKey(url.substring(url.indexOf('#') + 1));
        // GET /<code> returns the encrypted envelope as JSON.
        String blob = get("/" + code).body();
        payload = GSON.fromJson(EditorCrypto.decrypt(key, GSON.fromJson(blob, EditorCrypto.EncryptedEnvelope.class)),
                EditorModels.EditorPayload.class);
    }

    /** The page's save: the change document, encrypted with the same key, posted to the relay; returns its key. */
    private String save(List<EditorModels.AccountUpdate> updates, List<Long> deleteIds) throws Exception {
        String changes = GSON.toJson(new EditorModels.EditorChanges(payload.sessionId(), updates, deleteIds));
        // The Origin header is set to `base`, as a page served from that host would send it.
        HttpResponse<String> posted = http.send(HttpRequest.newBuilder(URI.create(base + "/post"))
                .header("Origin", base).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(EditorCrypto.encrypt(key, changes)))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, posted.statusCode());
        // The relay answers with JSON whose `key` field is the code passed to `/jl applyedits`.
        return JsonParser.parseString(posted.body()).getAsJsonObject().get("key").getAsString();
    }

    private long id(String name) {
        // Fails if no exported account has this exact name.
        return payload.accounts().stream().filter(a -> a.name().equals(name)).findFirst().orElseThrow().id();
    }

    private HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
