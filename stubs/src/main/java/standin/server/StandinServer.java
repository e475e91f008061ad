// Host stand-in: the server: players and connections, plug-ins, events, schedulers, services, channels, permissions.
package standin.server;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PaperPlayerLoginConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import net.kyori.adventure.text.Component;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;
import standin.command.CommandRegistry;
import standin.plugins.ExternalPlugins;

public final class StandinServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.8";
    private static final Logger LOGGER = LogManager.getLogger("Server");
    private static final long JOIN_SETTLE_MILLIS = 30_000;

    private final Path directory;
    private final Output output = new Output();
    private final Scheduling scheduling = new Scheduling();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinMessenger messenger = new StandinMessenger();
    private final Permissions permissions = new Permissions();
    private final CommandRegistry commands = new CommandRegistry();
    private final StandinConsoleSender console = new StandinConsoleSender(output);
    private final World world = () -> "world";
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Capture capture = new Capture(output);
    private final MinecraftServer minecraft = new MinecraftServer();
    private final LoginNetwork network = new LoginNetwork();
    private volatile boolean onlineMode;

    /** Starts the main thread and the async pool, and becomes {@link Bukkit#getServer()}. */
    public StandinServer(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
        capture.install();
        Bukkit.setServer(this);
        File pluginsDir = pluginsDirectory().toFile();
        pluginManager.addPlugin(new NamedPlugin(this, "floodgate", "2.2.4", pluginsDir));
        pluginManager.addPlugin(new NamedPlugin(this, "ViaVersion", "5.4.2", pluginsDir));
        ExternalPlugins.setFormListener(form -> {
            Connection c = connection(form.uuid());
            String name = c != null ? c.name() : form.uuid().toString();
            for (String line : form.lines()) output.println(name + " [form] " + line);
        });
    }

    // ---- stand-in hooks ----

    public Path directory() {
        return directory;
    }

    public Path pluginsDirectory() {
        return directory.resolve("plugins");
    }

    public Output output() {
        return output;
    }

    public Scheduling scheduling() {
        return scheduling;
    }

    public StandinPluginManager pluginManager() {
        return pluginManager;
    }

    public StandinMessenger messenger() {
        return messenger;
    }

    public Permissions permissions() {
        return permissions;
    }

    public CommandRegistry commands() {
        return commands;
    }

    public Location spawn() {
        return new Location(world, 0, 64, 0);
    }

    public LoginNetwork network() {
        return network;
    }

    /** The vanilla server behind this one (the login key pair). */
    public MinecraftServer getServer() {
        return minecraft;
    }

    public void setOnlineMode(boolean online) {
        this.onlineMode = online;
    }

    /** Disables every plug-in (on the main thread), stops the threads and stops being the server. */
    public void shutdown() {
        scheduling.run(() -> {
            for (Connection c : connections) close(c, Component.text("Server closed"));
            Plugin[] all = pluginManager.getPlugins();
            for (int i = all.length - 1; i >= 0; i--) {
                if (all[i] instanceof JavaPlugin) pluginManager.disablePlugin(all[i]);
            }
        });
        scheduling.stop();
        network.close();
        ExternalPlugins.setFormListener(null);
        ExternalPlugins.reset();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        capture.uninstall();
    }

    // ---- connections ----

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Connection join(String name, String ip, boolean premium, boolean bedrock, @Nullable Integer protocol) {
        return join(name, ip, premium, false, bedrock, protocol);
    }

    /**
     * A client connects: its login Hello through a channel (a premium client answers an encryption
     * request; {@code badChallenge}: with a wrong challenge), pre-login (async), then the configuration
     * event on a thread of its own. Returns
     * once the player joined, the connection closed, or the configuration shows a dialog and waits.
     */
    public Connection join(String name, String ip, boolean premium, boolean badChallenge, boolean bedrock,
            @Nullable Integer protocol) {
        UUID uuid = offlineUuid(name);
        if (bedrock) ExternalPlugins.markBedrock(uuid);
        if (protocol != null) ExternalPlugins.setProtocol(uuid, protocol);
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(ip), ThreadLocalRandom.current().nextInt(40000, 60000));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("bad ip: " + ip, e);
        }
        Connection c = new Connection(this, name, uuid, address, premium, bedrock);
        connections.add(c);
        LoginNetwork.Outcome login = network.login(name, premium ? network.premiumId(name, uuid) : uuid, premium,
                badChallenge, JOIN_SETTLE_MILLIS);
        c.channel = login.channel();
        if (login.listener() == null) {
            if (login.kick() == null) c.audience().print("[disconnected] the server closed the connection");
            close(c, login.kick()).join();
            return c;
        }
        LOGGER.info("UUID of player {} is {}", name, uuid);

        StandinProfile presented = ((StandinProfile) c.profile()).copy();
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(c.profile(), address.getAddress(),
                new PaperPlayerLoginConnection(login.listener(), c.loginConnection()));
        scheduling.runAsyncAndWait(() -> pluginManager.callEvent(pre));
        if (c.phase == Connection.Phase.CLOSED) return c;
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            close(c, pre.kickMessage()).join();
            return c;
        }
        c.profile(pre.getPlayerProfile());
        if (!Objects.equals(presented.getId(), c.profile().getId())
                || !presented.getProperties().equals(c.profile().getProperties())) {
            c.audience().print("[profile] " + StandinProfile.describe(c.profile()));
        }
        c.phase = Connection.Phase.CONFIGURATION;
        Thread t = new Thread(() -> configure(c), "Configuration - " + name);
        t.setDaemon(true);
        c.configThread = t;
        t.start();
        awaitSettled(c, 0, JOIN_SETTLE_MILLIS);
        return c;
    }

    private void configure(Connection c) {
        try {
            pluginManager.callEvent(new AsyncPlayerConnectionConfigureEvent(c.configurationConnection()));
        } catch (Throwable e) {
            LOGGER.error("Configuration of " + c.name() + " failed", e);
        }
        if (c.phase == Connection.Phase.CONFIGURATION) scheduling.run(() -> finishJoin(c));
    }

    private void finishJoin(Connection c) {
        synchronized (c) {
            if (c.phase != Connection.Phase.CONFIGURATION) return;
        }
        StandinPlayer old = players.get(key(c.name()));
        if (old != null) close(old.connection(), Component.text("You logged in from another location"));
        StandinPlayer p = new StandinPlayer(this, c);
        synchronized (c) {
            if (c.phase != Connection.Phase.CONFIGURATION) return;
            c.player = p;
            c.phase = Connection.Phase.PLAY;
        }
        players.put(key(c.name()), p);
        LOGGER.info("{}[{}] logged in", c.name(), c.address());
        pluginManager.callEvent(new PlayerJoinEvent(p));
        LOGGER.info("{} joined the game", c.name());
    }

    /**
     * Waits until the connection plays (join done), closed, or shows a dialog newer than
     * {@code dialogsBefore} while its configuration thread waits; at most {@code timeoutMillis}.
     */
    public void awaitSettled(Connection c, int dialogsBefore, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Thread t = c.configThread;
            Connection.Phase phase = c.phase;
            if (phase == Connection.Phase.CLOSED) return;
            if (phase == Connection.Phase.PLAY && (t == null || !t.isAlive())) return;
            if (phase == Connection.Phase.CONFIGURATION && t != null && waiting(t)
                    && c.configAudience().dialog() != null && c.configAudience().dialogsShown() > dialogsBefore) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean waiting(Thread t) {
        Thread.State s = t.getState();
        return s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING;
    }

    /**
     * Closes the connection (printing "[kicked] reason" when a reason is given): a playing player quits
     * on the main thread, then PlayerConnectionCloseEvent fires on the async pool (the future).
     */
    public CompletableFuture<Void> close(Connection c, @Nullable Component reason) {
        Connection.Phase previous;
        synchronized (c) {
            previous = c.phase;
            if (previous == Connection.Phase.CLOSED) return CompletableFuture.completedFuture(null);
            c.phase = Connection.Phase.CLOSED;
        }
        if (reason != null) {
            String text = PrintingAudience.plain(reason);
            c.audience().print("[kicked] " + text);
            LOGGER.info("{} lost connection: {}", c.name(), text);
        }
        StandinPlayer p = c.player;
        if (previous == Connection.Phase.PLAY && p != null) scheduling.run(() -> quit(p));
        connections.remove(c);
        if (c.channel != null) c.channel.close();
        if (connection(c.uuid()) == null) ExternalPlugins.forget(c.uuid());
        InetAddress ip = c.address().getAddress();
        return CompletableFuture.runAsync(
                () -> pluginManager.callEvent(new PlayerConnectionCloseEvent(c.uuid(), c.name(), ip)),
                scheduling.asyncPool());
    }

    private void quit(StandinPlayer p) {
        try {
            pluginManager.callEvent(new PlayerQuitEvent(p));
        } finally {
            p.invalidate();
            players.remove(key(p.getName()), p);
            scheduling.retire(p);
            LOGGER.info("{} left the game", p.getName());
        }
    }

    /** The newest open connection of that name (any phase), or null. */
    public @Nullable Connection connection(String name) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection c = connections.get(i);
            if (c.name().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    public @Nullable Connection connection(UUID uuid) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection c = connections.get(i);
            if (c.uuid().equals(uuid)) return c;
        }
        return null;
    }

    public @Nullable StandinPlayer player(String name) {
        return players.get(key(name));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot; Paper returns an unmodifiable live view of the player list.
        return List.copyOf(players.values());
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return players.get(key(name));
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        for (StandinPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduling.bukkit();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduling.global();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduling.async();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduling.isMainThread();
    }

    @Override
    public PlayerProfile createProfileExact(@Nullable UUID id, @Nullable String name) {
        return new StandinProfile(id, name);
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title) {
        return new StandinInventory(holder, size, title);
    }

    /** Keeps every log line in the output too (the log's console appender prints it). */
    private static final class Capture extends AbstractAppender {
        private final Output output;

        Capture(Output output) {
            super("StandinCapture", null, null, true, Property.EMPTY_ARRAY);
            this.output = output;
        }

        @Override
        public void append(LogEvent event) {
            String line = "[" + event.getLevel() + "] [" + event.getLoggerName() + "]: "
                    + event.getMessage().getFormattedMessage();
            Throwable t = event.getThrown();
            output.capture(t == null ? line : line + " " + t);
        }

        void install() {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            start();
            ctx.getConfiguration().addAppender(this);
            ctx.getConfiguration().getRootLogger().addAppender(this, null, null);
            ctx.updateLoggers();
        }

        void uninstall() {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            ctx.getConfiguration().getRootLogger().removeAppender(getName());
            ctx.updateLoggers();
            stop();
        }
    }
}
