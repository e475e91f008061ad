package me.fennoto.justlogin.paper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.console.ConsoleServer;

/**
 * Runs the plug-in from the build's classes in the stand-in server, as the console start does, and
 * drives it with the same console actions.
 */
public abstract class PluginTest {

    @TempDir
    protected Path dir;
    protected ConsoleServer server;

    /**
     * Starts the server; with overrides ({@code "login.ui=command"}), the bundled config.yml is
     * written first with each value set. Returns once the plug-in reports it is ready.
     */
    protected ConsoleServer start(String... overrides) throws Exception {
        if (overrides.length > 0) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(Path.of("target/classes/config.yml").toFile());
            for (String override : overrides) {
                int eq = override.indexOf('=');
                config.set(override.substring(0, eq), value(override.substring(eq + 1)));
            }
            config.save(Files.createDirectories(dir.resolve("plugins/JustLogin"))
                    .resolve("config.yml").toFile());
        }
        server = ConsoleServer.start(dir, Path.of("target/classes"));
        server.awaitLine("Ready in", Duration.ofSeconds(30));
        return server;
    }

    /** Sends one console line and waits for a printed line matching {@code expected}. */
    protected String send(String line, String expected) {
        server.send(line);
        return server.awaitLine(expected);
    }

    /** With {@code login.ui: command}: joins {@code name} and registers by command. */
    protected void joinRegistered(String name, String password) {
        send("join " + name, name + " .*/register");
        send(name + " /register " + password + " " + password, name + " .*Registered and logged in");
    }

    /** The stored account of {@code name} (any case), or null. */
    protected me.fennoto.justlogin.core.model.Account storedAccount(String name) {
        return ((JustLogin) server.plugin()).context().accounts()
                .findByNameLower(name.toLowerCase(java.util.Locale.ROOT)).join().orElse(null);
    }

    private final java.util.List<String> apiEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** From now on, records the plug-in's API events as "registered:NAME", "authenticated:METHOD", "premium:UUID", "logged-out:NAME". */
    protected void recordEvents() {
        server.server().getPluginManager().registerEvents(new org.bukkit.event.Listener() {
            @org.bukkit.event.EventHandler
            void on(me.fennoto.justlogin.api.event.PlayerRegisteredEvent e) {
                apiEvents.add("registered:" + e.getPlayer().getName());
            }

            @org.bukkit.event.EventHandler
            void on(me.fennoto.justlogin.api.event.PlayerAuthenticatedEvent e) {
                apiEvents.add("authenticated:" + e.getMethod());
            }

            @org.bukkit.event.EventHandler
            void on(me.fennoto.justlogin.api.event.PlayerPremiumVerifiedEvent e) {
                apiEvents.add("premium:" + e.getPremiumUuid());
            }

            @org.bukkit.event.EventHandler
            void on(me.fennoto.justlogin.api.event.PlayerLoggedOutEvent e) {
                apiEvents.add("logged-out:" + e.getPlayer().getName());
            }
        }, server.plugin());
    }

    /** The events recorded so far, once the main-thread task that may still be firing them has finished. */
    protected java.util.List<String> recordedEvents() {
        server.server().scheduling().run(() -> { });
        return apiEvents;
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
        return text.matches("-?\\d+") ? Integer.parseInt(text) : text;
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
