/*
 * Covers the premium handshake for joins marked "online" on a server without a proxy.
 * startWithProfiles, named startStandalone here, must run before any send: it writes a profiles
 * file that maps the name Notch to a fixed UUID, starts the server with the given overrides, and
 * only then begins recording API events, so nothing fired during startup is counted. Each test
 * then compares recordedEvents, kick or disconnect lines, and the stored account.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;


/** Standalone premium on an offline-mode server: the login handshake of `join <name> online`. */
class PremiumJobsTest extends PluginTest {

    /**
     * Written into the profiles file; later assertions expect this exact UUID in both the stored
     * account and the premium event.
     */
    private static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    /** Notch is a premium name of the Mojang replacement. */
    private void startStandalone(String... overrides) throws Exception {
        Files.createDirectories(dir);
        // The file must exist before start so that it is already there when the server reads it.
        Files.writeString(dir.resolve("mojang-profiles.yml"), "Notch:\n  uuid: " + NOTCH + "\n");
        start(overrides);
        recordEvents();
    }

    @Test
    void bannerReportsTheActiveHook() throws Exception {
        startStandalone();
        assertTrue(server.output().stream().anyMatch(l -> l.contains("standalone + premium (hook active)")));
    }

    @Test
    void premiumNameIsAutoRegisteredAndLoggedIn() throws Exception {
        startStandalone("login.ui=command", "premium.auto-detect-mojang=true");
        send("join Notch online", "Notch .*Logged in automatically with your premium account");
        // The list holds exactly one entry, so the automatic registration adds no registered event
        // to what is recorded.
        assertEquals(List.of("authenticated:STANDALONE_PREMIUM"), recordedEvents());
        assertEquals(NOTCH, storedAccount("Notch").premiumUuid());
    }

    @Test
    void pendingPremiumIsConfirmedByTheHandshake() throws Exception {
        startStandalone("login.ui=command");
        joinRegistered("Notch", "hunter22");
        send("Notch /premium", "Notch .*Premium requested");
        send("quit Notch", "Notch left");
        // recordedEvents returns the shared list itself, so clearing it drops the registration and
        // login events recorded earlier.
        recordedEvents().clear();
        send("join Notch online", "Notch .*Your premium account is confirmed");
        // Order matters: the premium confirmation is recorded before the authentication that
        // follows it.
        assertEquals(List.of("premium:" + NOTCH, "authenticated:STANDALONE_PREMIUM"), recordedEvents());
    }

    @Test
    void crackedClientOfAPremiumNameIsRefused() throws Exception {
        startStandalone("login.ui=command", "premium.auto-detect-mojang=true");
        // With auto-detect on, a join without "online" under a premium name is kicked rather than
        // being let in to register.
        send("join Notch", "Notch \\[kicked\\] Your premium login could not be verified\\.");
    }

    @Test
    void wrongChallengeClosesTheConnection() throws Exception {
        startStandalone("login.ui=command", "premium.auto-detect-mojang=true");
        // The extra token after "online" makes the handshake fail, so the connection closes and no
        // account is stored.
        send("join Notch online badtoken", "Notch \\[disconnected\\]");
        assertNull(storedAccount("Notch"));
    }
}
