/*
 * Checks the public API as another plug-in sees it: the JustLoginAPI service loaded from Bukkit's
 * services manager, and the registered, authenticated, logged-out and premium-verified events.
 * ApiUser is registered under a separate NamedPlugin and prints one console line per event, so the
 * tests assert on events by waiting for those lines. Expected game UUIDs are built the offline
 * way, from "OfflinePlayer:" plus the name.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.api.AccountSnapshot;
import me.fennoto.justlogin.api.JustLoginAPI;
import me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent;
import me.fennoto.justlogin.api.event.PlayerLoggedOutEvent;
import me.fennoto.justlogin.api.event.PlayerPremiumVerifiedEvent;
import me.fennoto.justlogin.api.event.PlayerRegisteredEvent;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import standin.server.NamedPlugin;

/** The public API as another plug-in uses it: the service from the services manager, and the four events. */
class ApiJobsTest extends PluginTest {

    /** Another plug-in's listener; prints what each event carries to the console. */
    public static final class ApiUser implements Listener {
        /**
         * The ApiUser prefix lets awaitLine tell the listener's output apart from the plugin's.
         */
        private static void say(String text) {
            Bukkit.getConsoleSender().sendMessage("ApiUser " + text);
        }

        /**
         * Name, id and game UUID in the exact format that the tests' regexes expect.
         */
        private static String of(AccountSnapshot a) {
            return a.name() + " id=" + a.id() + " uuid=" + a.gameUuid();
        }

        @EventHandler
        public void on(PlayerRegisteredEvent e) {
            say("registered " + e.getPlayer().getName() + " " + of(e.getAccount()));
        }

        @EventHandler
        public void on(PlayerAuthenticatedEvent e) {
            say("authenticated " + e.getPlayer().getName() + " " + e.getMethod() + " " + of(e.getAccount()));
        }

        @EventHandler
        public void on(PlayerLoggedOutEvent e) {
            say("logged out " + e.getPlayer().getName() + " " + of(e.getAccount()));
        }

        @EventHandler
        public void on(PlayerPremiumVerifiedEvent e) {
            say("premium " + e.getPlayer().getName() + " " + e.getPremiumUuid() + " " + of(e.getAccount()));
        }
    }

    private void listen() {
        // Registered under its own plug-in, so the events must reach a listener outside JustLogin.
        Bukkit.getPluginManager().registerEvents(new ApiUser(),
                new NamedPlugin(server.server(), "ApiUser", "1.0", dir.resolve("plugins").toFile()));
    }

    private static UUID offlineUuid(String name) {
        // Name-based (type 3) UUID of "OfflinePlayer:" plus the name in UTF-8, the form that
        // offline-mode servers use.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void serviceFindsAccountsAndForcesLogout() throws Exception {
        start("login.ui=command");
        JustLoginAPI api = Bukkit.getServicesManager().load(JustLoginAPI.class);
        assertNotNull(api);
        listen();
        joinRegistered("Bob", "hunter22");
        Player bob = Bukkit.getPlayerExact("Bob");
        assertTrue(api.isAuthenticated(bob.getUniqueId()));

        // Lookup by name ignores case: BOB finds Bob.
        AccountSnapshot byName = api.findAccount("BOB").join().orElseThrow();
        assertEquals("Bob", byName.name());
        assertEquals(bob.getUniqueId(), byName.gameUuid());
        assertTrue(byName.hasPassword() && !byName.hasTotp());
        // Lookup by the player's UUID returns an equal snapshot.
        assertEquals(byName, api.findAccount(bob.getUniqueId()).join().orElseThrow());
        assertTrue(api.findAccount("Nobody").join().isEmpty());
        assertTrue(api.findAccount(UUID.randomUUID()).join().isEmpty());

        // forceLogout fires the logged-out event, then tells the player and prompts them to log in
        // again.
        api.forceLogout(bob);
        server.awaitLine("\\[console\\] ApiUser logged out Bob Bob id=1");
        server.awaitLine("Bob .*You have been logged out\\.");
        server.awaitLine("Bob .*Log in with /login");
        assertFalse(api.isAuthenticated(bob.getUniqueId()));
        send("Bob /login hunter22", "Bob .*Logged in\\.");
    }

    @Test
    void eventsReachAnotherPluginsListener() throws Exception {
        // Sessions are enabled, so rejoining after the quit logs in by session.
        start("login.ui=command", "sessions.enabled=true");
        listen();
        String bob = "Bob id=1 uuid=" + offlineUuid("Bob");
        send("join Bob", "Bob .*/register");
        // Registering fires the registered event, then an authenticated event with method
        // PASSWORD.
        send("Bob /register hunter22 hunter22", "\\[console\\] ApiUser registered Bob " + bob);
        server.awaitLine("\\[console\\] ApiUser authenticated Bob PASSWORD " + bob);
        send("Bob /logout", "\\[console\\] ApiUser logged out Bob " + bob);
        send("Bob /login hunter22", "\\[console\\] ApiUser authenticated Bob PASSWORD " + bob);
        send("quit Bob", "Bob left the game");
        send("join Bob", "\\[console\\] ApiUser authenticated Bob SESSION " + bob);
    }

    @Test
    void premiumVerifiedByTheProxy() throws Exception {
        String secret = "a-shared-secret-of-some-length";
        // The same secret goes into the config and into the test's own signer, so the token
        // verifies.
        start("login.ui=command", "proxy.enabled=true", "proxy.mode=velocity",
                "proxy.shared-secret=" + secret, "proxy.require-forwarding-config=false");
        listen();
        UUID premium = UUID.randomUUID();
        UUID game = offlineUuid("Bob");
        // A password-less premium account that carries the offline game UUID and a separate random
        // premium UUID.
        long id = ((JustLogin) server.plugin()).context().accounts().createAccount("bob", "Bob", game, premium,
                null, HashAlgorithm.NONE, true, false, System.currentTimeMillis(), null).join().id();
        send("join Bob", "Bob joined the game");
        // A fresh ServerSecrets given the same proxy secret yields a signer whose PREMIUM_VERIFIED
        // token the plugin accepts.
        byte[] token = new ProxyTokenSigner(ServerSecrets.generateEphemeral().withProxySecret(secret).proxySecret())
                .sign(ProxyTokenSigner.MessageType.PREMIUM_VERIFIED, id, "bob", game, System.currentTimeMillis());
        send("message Bob justlogin:auth " + Base64.getEncoder().encodeToString(token),
                "\\[console\\] ApiUser authenticated Bob PROXY_PREMIUM Bob id=" + id);
        // The premium event carries the premium UUID, while the account snapshot keeps the offline
        // game UUID.
        server.awaitLine("\\[console\\] ApiUser premium Bob " + premium + " Bob id=" + id + " uuid=" + game);
    }
}
