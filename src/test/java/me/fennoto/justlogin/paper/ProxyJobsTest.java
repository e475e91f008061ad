/*
 * Plays the proxy's side of the protocol. It signs messages with a ProxyTokenSigner keyed from the
 * same shared secret, sends them to Alice as plugin messages on justlogin:auth, and checks her
 * session state, the recorded events and the rejection warnings. startBehindProxy must run first.
 * It writes the forwarding file, starts with the proxy settings, registers Alice and rejoins her
 * so she is not logged in, and only then records events. The signed helpers read Alice's stored id
 * and her live UUID, so Alice must be online when they are called.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner.MessageType;
import me.fennoto.justlogin.core.crypto.ServerSecrets;

/** Behind a Velocity proxy: signed messages on justlogin:auth, as the proxy plug-in sends them. */
class ProxyJobsTest extends PluginTest {

    /**
     * Used both in the config override and to derive the test's own key, so the two sides share
     * one key.
     */
    private static final String SECRET = "a-shared-secret-of-32-characters";
    /** The proxy's side: the key derived from the shared secret as the plug-in derives it. */
    private final ProxyTokenSigner proxy =
            new ProxyTokenSigner(ServerSecrets.generateEphemeral().withProxySecret(SECRET).proxySecret());

    /** Starts behind the proxy with Paper's Velocity forwarding on; Alice is registered, rejoined, not logged in. */
    private void startBehindProxy() throws Exception {
        // Enables Paper's Velocity forwarding. Without this file the plug-in refuses joins, as the
        // last test shows.
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("paper-global.yml"),
                "proxies:\n  velocity:\n    enabled: true\n    secret: forwarding-secret\n");
        start("login.ui=command", "proxy.enabled=true", "proxy.mode=velocity", "proxy.shared-secret=" + SECRET);
        joinRegistered("Alice", "hunter22");
        send("quit Alice", "Alice left");
        send("join Alice", "Alice .*/login");
        // Recording starts after Alice's registration and first login, so those events never
        // appear in the asserted lists.
        recordEvents();
    }

    private Context context() {
        return ((JustLogin) server.plugin()).context();
    }

    private long aliceId() {
        return storedAccount("Alice").id();
    }

    private UUID aliceUuid() {
        return server.server().player("Alice").getUniqueId();
    }

    private boolean loggedIn() {
        return context().sessionManager().isAuthenticated(aliceUuid());
    }

    private String signed(MessageType type, long issuedAt) {
        // Signs Alice's account id, the lowercase name "alice" and her game UUID. The plug-in
        // checks this identity against the connection, as the "bob" case below shows.
        return Base64.getEncoder().encodeToString(proxy.sign(type, aliceId(), "alice", aliceUuid(), issuedAt));
    }

    private String signed(MessageType type) {
        return signed(type, System.currentTimeMillis());
    }

    @Test
    void authOkLogsIn() throws Exception {
        startBehindProxy();
        send("message Alice justlogin:auth " + signed(MessageType.AUTH_OK),
                "Alice .*Logged in automatically with your premium account\\. Welcome, Alice!");
        assertEquals(List.of("authenticated:PROXY_PREMIUM"), recordedEvents());
        assertTrue(loggedIn());
    }

    @Test
    void premiumVerifiedLogsIn() throws Exception {
        startBehindProxy();
        UUID premium = UUID.randomUUID();
        // Confirms a premium UUID in storage before the message is sent, so PREMIUM_VERIFIED has
        // that UUID to report in its event.
        context().accounts().confirmPremium(aliceId(), premium, "alice", "Alice", System.currentTimeMillis()).join();
        send("message Alice justlogin:auth " + signed(MessageType.PREMIUM_VERIFIED),
                "Alice .*Logged in automatically");
        server.awaitLine("Alice .*Your premium account is confirmed\\.");
        // Here authentication is recorded before the premium event, the reverse of the order in
        // the standalone handshake.
        assertEquals(List.of("authenticated:PROXY_PREMIUM", "premium:" + premium), recordedEvents());
        assertTrue(loggedIn());
    }

    @Test
    void logoutLogsOut() throws Exception {
        startBehindProxy();
        send("Alice /login hunter22", "Alice .*Logged in\\.");
        send("message Alice justlogin:auth " + signed(MessageType.LOGOUT), "Alice .*You have been logged out\\.");
        server.awaitLine("Alice .*Log in with /login");
        // Both events are recorded, because the password login happens after recording began.
        assertEquals(List.of("authenticated:PASSWORD", "logged-out:Alice"), recordedEvents());
        assertFalse(loggedIn());
    }

    @Test
    void aLocalLoginIsReportedToTheProxy() throws Exception {
        startBehindProxy();
        send("Alice /login hunter22", "Alice .*Logged in\\.");
        // The outgoing message is printed with its Base64 payload as the last space-separated
        // token, which the next line cuts out and decodes.
        String line = server.awaitLine("Alice \\[plugin message justlogin:auth\\] ");
        ProxyTokenSigner.VerifiedMessage m = proxy.verify(
                Base64.getDecoder().decode(line.substring(line.lastIndexOf(' ') + 1)), System.currentTimeMillis());
        assertNotNull(m);
        assertEquals(MessageType.BACKEND_AUTH_OK, m.type());
        assertEquals(aliceId(), m.accountId());
        assertEquals(aliceUuid(), m.gameUuid());
    }

    @Test
    void tamperedStaleReplayedOrForeignMessagesAreRefused() throws Exception {
        startBehindProxy();
        String rejected = "\\[WARN\\] \\[JustLogin\\]: Rejected invalid/expired/replayed proxy auth message for connection Alice";
        byte[] tampered = Base64.getDecoder().decode(signed(MessageType.AUTH_OK));
        // Flips the lowest bit of byte 20 of the signed message, so the signature no longer
        // matches.
        tampered[20] ^= 1;
        send("message Alice justlogin:auth " + Base64.getEncoder().encodeToString(tampered), rejected);
        // Issued 60 000 ms ago, this message is refused as stale.
        send("message Alice justlogin:auth " + signed(MessageType.AUTH_OK, System.currentTimeMillis() - 60_000),
                rejected);
        String bobs = Base64.getEncoder().encodeToString(
                proxy.sign(MessageType.AUTH_OK, aliceId(), "bob", aliceUuid(), System.currentTimeMillis()));
        send("message Alice justlogin:auth " + bobs, "Rejected mismatched proxy token identity for Alice");
        assertFalse(loggedIn());

        String authOk = signed(MessageType.AUTH_OK);
        send("message Alice justlogin:auth " + authOk, "Alice .*Logged in automatically");
        send("Alice /logout", "Alice .*logged out");
        // Resending the exact message that was accepted earlier is refused as a replay, even after
        // a logout.
        send("message Alice justlogin:auth " + authOk, rejected);
        assertFalse(loggedIn());
        // Only the one accepted message and the logout left events; none of the refused messages
        // added any.
        assertEquals(List.of("authenticated:PROXY_PREMIUM", "logged-out:Alice"), recordedEvents());
    }

    @Test
    void withoutTheForwardingFileTheServerFailsClosed() throws Exception {
        // No paper-global.yml is written, so the forwarding check cannot pass.
        start("proxy.enabled=true", "proxy.mode=velocity", "proxy.shared-secret=" + SECRET);
        assertTrue(server.output().stream().anyMatch(l -> l.contains(
                "[ProxyCheck] config/paper-global.yml not found; cannot verify Paper Velocity forwarding.")));
        send("join Alice", "Alice \\[kicked\\] This server's login is not set up correctly\\. Please tell an admin\\.");
        assertNull(server.server().player("Alice"));
    }
}
