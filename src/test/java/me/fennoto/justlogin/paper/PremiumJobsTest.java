package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent;
import me.fennoto.justlogin.api.event.PlayerPremiumVerifiedEvent;
import me.fennoto.justlogin.core.model.Account;

/** Standalone premium on an offline-mode server: the login handshake of `join <name> online`. */
class PremiumJobsTest extends PluginTest {

    private static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    private final List<String> events = new CopyOnWriteArrayList<>();

    public final class Events implements Listener {
        @EventHandler
        public void on(PlayerAuthenticatedEvent e) {
            events.add("authenticated:" + e.getMethod());
        }

        @EventHandler
        public void on(PlayerPremiumVerifiedEvent e) {
            events.add("premium:" + e.getPremiumUuid());
        }
    }

    /** Notch is a premium name of the Mojang replacement. */
    private void startStandalone(String... overrides) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("mojang-profiles.yml"), "Notch:\n  uuid: " + NOTCH + "\n");
        start(overrides);
        server.server().getPluginManager().registerEvents(new Events(), server.plugin());
    }

    private Account notch() {
        return ((JustLogin) server.plugin()).context().accounts().findByNameLower("notch").join().orElseThrow();
    }

    private List<String> events() {
        server.server().scheduling().run(() -> { });
        return events;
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
        assertEquals(List.of("authenticated:STANDALONE_PREMIUM"), events());
        assertEquals(NOTCH, notch().premiumUuid());
    }

    @Test
    void pendingPremiumIsConfirmedByTheHandshake() throws Exception {
        startStandalone("login.ui=command");
        joinRegistered("Notch", "hunter22");
        send("Notch /premium", "Notch .*Premium requested");
        send("quit Notch", "Notch left");
        events.clear();
        send("join Notch online", "Notch .*Your premium account is confirmed");
        assertEquals(List.of("premium:" + NOTCH, "authenticated:STANDALONE_PREMIUM"), events());
    }

    @Test
    void crackedClientOfAPremiumNameIsRefused() throws Exception {
        startStandalone("login.ui=command", "premium.auto-detect-mojang=true");
        send("join Notch", "Notch \\[kicked\\] Your premium login could not be verified\\.");
    }

    @Test
    void wrongChallengeClosesTheConnection() throws Exception {
        startStandalone("login.ui=command", "premium.auto-detect-mojang=true");
        send("join Notch online badtoken", "Notch \\[disconnected\\]");
        assertTrue(((JustLogin) server.plugin()).context().accounts().findByNameLower("notch").join().isEmpty());
    }
}
