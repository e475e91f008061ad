/*
 * Runs the account editor round trip against an in-process HTTP relay on a free local port. The
 * service exports an encrypted snapshot of the accounts, and the test plays the web page: it
 * decrypts the snapshot with the key from the URL fragment, builds a change set, encrypts it and
 * uploads it. The service then prepares and applies those changes, and the test checks the stored
 * accounts afterwards.
 */
package me.fennoto.justlogin.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import javax.crypto.SecretKey;

import me.fennoto.justlogin.core.CoreTestBase;
import me.fennoto.justlogin.core.model.Account;

import org.junit.jupiter.api.Test;

class EditorFlowTest extends CoreTestBase {

    private static final Gson GSON = new Gson();

    @Test
    void exportPlanApplyThroughLocalRelay() throws Exception {
        // Port 0 lets the system choose a free port, and try-with-resources stops the server when
        // the test ends.
        try (LocalHttpEditorServer server = LocalHttpEditorServer.start("127.0.0.1", 0)) {
            register("Steve", PW);
            register("Alex", PW);
            BytebinClient relay = new BytebinClient(server.baseUrl() + "/");
            EditorService editor = new EditorService(accounts, audit, clock::get);
            // The result carries the editor URL, with the key after '#', and the blob key under
            // which the encrypted snapshot was put on the relay.
            EditorService.ExportSessionResult export =
                    editor.createSession(1, 50, server.baseUrl(), relay, EditorService.DEFAULT_TTL_MILLIS).join();

            // The web page: key from the URL fragment, snapshot from the relay, edits sent back encrypted.
            String url = export.editorUrl();
            // Everything after the first '#' is the encoded key.
            SecretKey key = EditorCrypto.decodeKey(url.substring(url.indexOf('#') + 1));
            String snapshot = EditorCrypto.decrypt(key,
                    GSON.fromJson(relay.download(export.blobKey()).join(), EditorCrypto.EncryptedEnvelope.class));
            EditorModels.EditorPayload payload = GSON.fromJson(snapshot, EditorModels.EditorPayload.class);
            assertEquals(2, payload.accounts().size());
            long steve = account("steve").id();
            long alex = account("alex").id();
            // The change set echoes the snapshot's session id. It sets both flags on Steve's
            // account and lists Alex's id, which the last assertion shows is deleted.
            EditorModels.EditorChanges changes = new EditorModels.EditorChanges(payload.sessionId(),
                    List.of(new EditorModels.AccountUpdate(steve, true, true)), List.of(alex));
            String code = relay.upload(GSON.toJson(EditorCrypto.encrypt(key, GSON.toJson(changes)))).join();

            // Given the upload code and the relay, prepareApply reports both pending changes, one
            // update and one deletion; confirmAndApply then reports both as applied.
            assertEquals(2, editor.prepareApply("console", code, relay).join().changes().size());
            assertEquals(2, editor.confirmAndApply("console", "console").join().applied());
            Account updated = account("steve");
            assertTrue(updated.isPremiumConfirmed() && updated.forcePasswordChange());
            assertTrue(accounts.findByNameLower("alex").join().isEmpty());
        }
    }

    private Account account(String nameLower) {
        return accounts.findByNameLower(nameLower).join().orElseThrow();
    }
}
