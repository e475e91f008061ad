// Host stand-in: the console server: loads the plug-ins, then runs one action per line (stdin, or send() from tests).
package standin.console;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;
import standin.command.StandinLifecycleManager;
import standin.dialog.DialogText;
import standin.loader.PluginJar;
import standin.mojang.MojangServer;
import standin.plugins.ExternalPlugins;
import standin.releases.ReleaseServer;
import standin.server.Connection;
import standin.server.PrintingAudience;
import standin.server.StandinPlayer;
import standin.server.StandinServer;

/**
 * The stand-in server with its plug-ins, driven by text lines. Started from {@link #main} (lines from
 * stdin) or in-process by tests through {@link #start}, {@link #send} and {@link #awaitLine}.
 */
public final class ConsoleServer implements AutoCloseable {
    /** Also the logger of "issued server command" lines; it has no LoggerConfig of its own. */
    private static final Logger LOGGER = LogManager.getLogger("Server");
    private static final long CLICK_SETTLE_MILLIS = 5_000;
    static final String USAGE = "usage: join <name> [ip=<address>] [online [badtoken]] [bedrock] [protocol=<n>]"
            + " | <name> /<command> | /<command> | tab <name> /<partial>"
            + " | <name> chat <text> | <name> move <x> <y> <z> | <name> interact|drop|damage"
            + " | dialog <name> <action key> [<input>=<value> ...] | click <name> <slot> [right]"
            + " | drag <name> <slot> ... | form <name> <value> ... | message <name> <channel> <base64>"
            + " | op <name> | perm <name> <node> | quit <name> | stop";

    private final StandinServer server;
    private final JavaPlugin plugin;
    private final MojangServer mojang;
    private final ReleaseServer releases;
    private volatile int cursor;
    private volatile boolean stopped;

    private ConsoleServer(StandinServer server, JavaPlugin plugin, MojangServer mojang, ReleaseServer releases) {
        this.server = server;
        this.plugin = plugin;
        this.mojang = mojang;
        this.releases = releases;
    }

    /** Usage: {@code [<server dir>] <plug-in jar or classes dir>}; the server dir defaults to the working directory. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: ConsoleServer [<server dir>] <plug-in jar or classes dir>");
            System.exit(2);
        }
        Path dir = Path.of(args.length == 2 ? args[0] : "");
        Path jar = Path.of(args[args.length - 1]);
        ConsoleServer console = start(dir, jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) {
            console.send(line);
        }
        console.stop();
        System.exit(0);
    }

    /**
     * Starts a server in {@code serverDir} with the plug-in at {@code plugin} (a jar or a classes
     * directory holding paper-plugin.yml) and each plug-in jar in {@code <serverDir>/plugins/}: loads
     * them, enables them on the main thread, the given one first, and registers their commands. Returns
     * once that is done. First starts the Mojang and releases replacements on loopback
     * (profiles from {@code mojang-profiles.yml}, newest release from {@code latest-release.yml} in the
     * server dir) and points the plug-in at them through its {@code justlogin.*-url} system properties.
     */
    public static ConsoleServer start(Path serverDir, Path plugin) {
        StandinServer server = new StandinServer(serverDir);
        MojangServer mojang = MojangServer.start(serverDir.resolve("mojang-profiles.yml"));
        server.network().sessionServer(mojang);
        ReleaseServer releases = new ReleaseServer(serverDir.resolve("latest-release.yml"));
        System.setProperty("justlogin.mojang.api-url", mojang.baseUrl());
        System.setProperty("justlogin.mojang.session-url", mojang.baseUrl());
        System.setProperty("justlogin.update-url", releases.latestUrl());
        try {
            Map<String, ClassLoader> loaders = new LinkedHashMap<>();
            List<JavaPlugin> plugins = new ArrayList<>(List.of(load(server, plugin, loaders)));
            for (Path jar : jars(server.pluginsDirectory())) {
                try {
                    plugins.add(load(server, jar, loaders));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    LOGGER.error("Could not load plugins/" + jar.getFileName(), e);
                }
            }
            server.scheduling().run(() -> plugins.forEach(p -> enable(server, p)));
            LOGGER.info("Done! Standin {} server on {}", StandinServer.MINECRAFT_VERSION, server.directory());
            return new ConsoleServer(server, plugins.getFirst(), mojang, releases);
        } catch (ReflectiveOperationException | RuntimeException e) {
            server.shutdown();
            mojang.close();
            releases.close();
            throw new IllegalStateException("Could not start the plug-in " + plugin + ": " + e, e);
        }
    }

    /** The plug-in jars in {@code dir}, by file name; none when there is no such directory. */
    private static List<Path> jars(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Jars from the plugins folder load after the given plug-in, in file-name order, and
            // nothing reorders them by declared dependencies. Paper, by contrast, orders plug-ins
            // by their dependencies before loading them.
            return files.filter(f -> f.toString().endsWith(".jar") && Files.isRegularFile(f)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the plug-in (its class loader joins {@code loaders}), creates its main class and calls onLoad. */
    private static JavaPlugin load(StandinServer server, Path source, Map<String, ClassLoader> loaders)
            throws ReflectiveOperationException {
        PluginJar.Loaded loaded = PluginJar.load(source, ConsoleServer.class.getClassLoader(), loaders);
        loaders.put(loaded.name(), loaded.classLoader());
        server.permissions().addDefaults(loaded.permissionDefaults());
        JavaPlugin main = (JavaPlugin) Class.forName(loaded.mainClass(), true, loaded.classLoader())
                .getDeclaredConstructor().newInstance();
        main.init(server, new PluginDescriptionFile(loaded.name(), loaded.version()),
                server.pluginsDirectory().resolve(loaded.name()).toFile(), loaded.classLoader());
        server.pluginManager().addPlugin(main);
        LOGGER.info("Loading server plugin {} v{}", loaded.name(), loaded.version());
        main.onLoad();
        return main;
    }

    /** On the main thread: onEnable, then the lifecycle COMMANDS event registers its commands. */
    private static void enable(StandinServer server, JavaPlugin main) {
        LOGGER.info("Enabling {}", main.getDescription().getFullName());
        try {
            main.setEnabled(true);
        } catch (Throwable e) {
            LOGGER.error("Error occurred while enabling " + main.getName(), e);
            server.pluginManager().disablePlugin(main);
            return;
        }
        ((StandinLifecycleManager<?>) main.getLifecycleManager()).fireCommands(server.commands());
    }

    public StandinServer server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** The Mojang replacement (API and session server) the plug-in is pointed at. */
    public MojangServer mojang() {
        return mojang;
    }

    /** Every line printed so far (player views, console replies and log lines). */
    public List<String> output() {
        return server.output().lines();
    }

    /**
     * The first line, printed since the last {@link #send} began (or since the last line this
     * returned), in which {@code regex} is found; waits up to {@code timeout}, else AssertionError.
     */
    public String awaitLine(String regex, Duration timeout) {
        int from = cursor;
        int i;
        try {
            i = server.output().await(Pattern.compile(regex), from, timeout.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted waiting for /" + regex + "/");
        }
        List<String> lines = output();
        if (i < 0) {
            throw new AssertionError("no line matching /" + regex + "/ within " + timeout + "; printed since:\n"
                    + String.join("\n", lines.subList(Math.min(from, lines.size()), lines.size())));
        }
        cursor = i + 1;
        return lines.get(i);
    }

    public String awaitLine(String regex) {
        return awaitLine(regex, Duration.ofSeconds(10));
    }

    @Override
    public void close() {
        stop();
    }

    /** onDisable, then the threads stop; the server is no longer Bukkit's. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        LOGGER.info("Stopping server");
        server.shutdown();
        mojang.close();
        releases.close();
    }

    // ---- actions ----

    /**
     * Runs one action line, as typed at the console. Returns when it is done: main-thread work has
     * run, async events were handled, a join reached the game or a waiting dialog.
     */
    public void send(String rawLine) {
        String line = rawLine.stripLeading();
        cursor = server.output().size();
        if (line.isBlank() || line.startsWith("#")) return;
        if (stopped) throw new IllegalStateException("server stopped");
        try {
            act(line);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            usage();
        } catch (RuntimeException e) {
            LOGGER.error("Action failed: " + line, e);
        }
    }

    private void act(String line) {
        if (line.startsWith("/")) {
            consoleCommand(line.substring(1));
            return;
        }
        String[] w = line.strip().split("\\s+");
        switch (w[0]) {
            case "join" -> join(w);
            case "tab" -> tab(w[1], rest(line, 2));
            case "dialog" -> dialog(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
            case "click" -> click(w[1], Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right"));
            case "drag" -> drag(w[1], Arrays.copyOfRange(w, 2, w.length));
            case "form" -> form(w[1], List.of(Arrays.copyOfRange(w, 2, w.length)));
            case "message" -> message(w[1], w[2], w[3]);
            case "op" -> {
                server.permissions().op(w[1]);
                server.getConsoleSender().sendMessage("Made " + w[1] + " a server operator");
            }
            case "perm" -> {
                server.permissions().grant(w[1], w[2]);
                server.getConsoleSender().sendMessage("Gave " + w[1] + " the permission " + w[2]);
            }
            case "quit" -> quit(w[1]);
            case "stop" -> stop();
            default -> {
                if (w.length < 2) {
                    usage();
                } else if (w[1].startsWith("/")) {
                    playerCommand(w[0], rest(line, 1).substring(1));
                } else {
                    playerAction(w, line);
                }
            }
        }
    }

    /** The text after the first {@code words} words. */
    private static String rest(String line, int words) {
        String s = line;
        for (int i = 0; i < words; i++) s = s.substring(s.indexOf(' ') + 1).stripLeading();
        return s;
    }

    private void usage() {
        server.getConsoleSender().sendMessage(USAGE);
    }

    private void join(String[] w) {
        String name = w[1];
        String ip = "127.0.0.1";
        boolean online = false;
        boolean badToken = false;
        boolean bedrock = false;
        Integer protocol = null;
        for (int i = 2; i < w.length; i++) {
            if (w[i].startsWith("ip=")) {
                ip = w[i].substring(3);
            } else if (w[i].equals("online")) {
                online = true;
            } else if (w[i].equals("badtoken")) {
                badToken = true;
            } else if (w[i].equals("bedrock")) {
                bedrock = true;
            } else if (w[i].startsWith("protocol=")) {
                protocol = Integer.parseInt(w[i].substring(9));
            } else {
                usage();
                return;
            }
        }
        server.join(name, ip, online, badToken, bedrock, protocol);
    }

    private @Nullable StandinPlayer player(String name) {
        StandinPlayer p = server.player(name);
        if (p == null) server.getConsoleSender().sendMessage("No player named " + name + " is online");
        return p;
    }

    private void consoleCommand(String commandLine) {
        server.scheduling().run(() -> {
            if (!server.commands().execute(server.getConsoleSender(), commandLine)) {
                server.getConsoleSender().sendMessage("Unknown command. Type \"/help\" for help.");
            }
        });
    }

    private void playerCommand(String name, String commandLine) {
        StandinPlayer p = player(name);
        if (p == null) return;
        LOGGER.info(p.getName() + " issued server command: /" + commandLine);
        server.scheduling().run(() -> {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + commandLine);
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) {
                p.print("[command] cancelled");
                return;
            }
            String run = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
            if (!server.commands().execute(p, run)) p.sendMessage("Unknown command. Type \"/help\" for help.");
        });
    }

    private void playerAction(String[] w, String line) {
        StandinPlayer p = player(w[0]);
        if (p == null) return;
        switch (w[1]) {
            case "chat" -> chat(p, rest(line, 2).strip());
            case "move" -> {
                double x = Double.parseDouble(w[2]);
                double y = Double.parseDouble(w[3]);
                double z = Double.parseDouble(w[4]);
                server.scheduling().run(() -> {
                    Location from = p.getLocation();
                    PlayerMoveEvent e = new PlayerMoveEvent(p, from, new Location(from.getWorld(), x, y, z));
                    server.getPluginManager().callEvent(e);
                    if (!e.isCancelled()) p.teleport(e.getTo());
                    else p.printPosition();
                });
            }
            case "interact" -> fireOnMain(p, "interact", new PlayerInteractEvent(p));
            case "drop" -> fireOnMain(p, "drop", new PlayerDropItemEvent(p));
            case "damage" -> fireOnMain(p, "damage", new EntityDamageEvent(p, 1.0));
            default -> usage();
        }
    }

    private <E extends Event & Cancellable> void fireOnMain(StandinPlayer p, String what, E event) {
        server.scheduling().run(() -> {
            server.getPluginManager().callEvent(event);
            p.print("[" + what + "] " + (event.isCancelled() ? "cancelled" : "allowed"));
        });
    }

    private void chat(StandinPlayer p, String text) {
        server.scheduling().runAsyncAndWait(() -> {
            AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) {
                p.print("[chat] cancelled");
                return;
            }
            // The chat line is always built here as "<name> " followed by the event's message and
            // sent to every online player, so any renderer or viewer set a listener puts on the
            // event is ignored. Paper instead renders the message with the event's renderer for
            // each viewer in the event.
            Component shown = Component.text("<" + p.getName() + "> ").append(e.message());
            LogManager.getLogger("Chat").info(PrintingAudience.plain(shown));
            for (var viewer : server.getOnlinePlayers()) viewer.sendMessage(shown);
        });
    }

    private void tab(String name, String partial) {
        StandinPlayer p = player(name);
        if (p == null) return;
        String text = partial.startsWith("/") ? partial.substring(1) : partial;
        server.scheduling().runAsyncAndWait(() ->
                p.print("[suggestions] " + String.join(", ", server.commands().suggest(p, text))));
    }

    private void dialog(String name, String actionKey, String[] inputs) {
        Connection c = server.connection(name);
        if (c == null) {
            server.getConsoleSender().sendMessage("No connection named " + name);
            return;
        }
        boolean configuring = c.phase() == Connection.Phase.CONFIGURATION;
        PrintingAudience audience = c.audience();
        Dialog d = audience.dialog();
        if (d == null) {
            audience.print("[dialog] none open");
            return;
        }
        Optional<DialogText.ButtonAction> button = DialogText.findButton(d, actionKey);
        if (button.isEmpty()) {
            audience.print("[dialog] no button " + actionKey);
            return;
        }
        Map<String, String> typed = new LinkedHashMap<>();
        for (String kv : inputs) {
            int eq = kv.indexOf('=');
            if (eq > 0) typed.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        DialogText.ResponseView view = DialogText.response(d, typed);
        int shown = audience.dialogsShown();
        audience.dialogAnswered();
        DialogText.ButtonAction b = button.get();
        if (configuring) {
            server.scheduling().runAsyncAndWait(() -> server.getPluginManager().callEvent(new PlayerCustomClickEvent(
                    b.key(), b.additions(), view, c.configurationConnection(), true)));
            server.awaitSettled(c, shown, CLICK_SETTLE_MILLIS);
        } else {
            server.scheduling().run(() -> server.getPluginManager().callEvent(new PlayerCustomClickEvent(
                    b.key(), b.additions(), view, c.gameConnection(), false)));
        }
    }

    private void click(String name, int slot, boolean right) {
        StandinPlayer p = player(name);
        if (p == null) return;
        server.scheduling().run(() -> {
            InventoryView view = p.getOpenInventory();
            if (view == null) {
                p.print("[click] no inventory open");
                return;
            }
            InventoryClickEvent e = new InventoryClickEvent(view, slot, right);
            server.getPluginManager().callEvent(e);
            p.print("[click] " + (e.isCancelled() ? "cancelled" : "allowed"));
        });
    }

    private void drag(String name, String[] slots) {
        StandinPlayer p = player(name);
        if (p == null) return;
        Set<Integer> raw = new LinkedHashSet<>();
        for (String s : slots) raw.add(Integer.parseInt(s));
        server.scheduling().run(() -> {
            InventoryView view = p.getOpenInventory();
            if (view == null) {
                p.print("[drag] no inventory open");
                return;
            }
            InventoryDragEvent e = new InventoryDragEvent(view, raw);
            server.getPluginManager().callEvent(e);
            p.print("[drag] " + (e.isCancelled() ? "cancelled" : "allowed"));
        });
    }

    private void form(String name, List<String> values) {
        Connection c = server.connection(name);
        if (c == null) {
            server.getConsoleSender().sendMessage("No connection named " + name);
            return;
        }
        server.scheduling().runAsyncAndWait(() -> {
            if (!ExternalPlugins.answerForm(c.uuid(), new ArrayList<>(values))) c.audience().print("[form] none open");
        });
    }

    private void message(String name, String channel, String base64) {
        StandinPlayer p = player(name);
        if (p == null) return;
        byte[] bytes = Base64.getDecoder().decode(base64);
        server.scheduling().run(() -> server.messenger().deliver(p, channel, bytes));
    }

    private void quit(String name) {
        Connection c = server.connection(name);
        if (c == null) {
            server.getConsoleSender().sendMessage("No connection named " + name);
            return;
        }
        server.close(c, null).join();
    }
}
