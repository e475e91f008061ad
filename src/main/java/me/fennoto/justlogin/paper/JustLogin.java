package me.fennoto.justlogin.paper;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.fennoto.justlogin.api.JustLoginAPI;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.importer.MigrationScanner;
import me.fennoto.justlogin.core.storage.Database;
import me.fennoto.justlogin.core.storage.Migrations;
import me.fennoto.justlogin.paper.command.AdminCommands;
import me.fennoto.justlogin.paper.command.AuthCommands;
import me.fennoto.justlogin.paper.command.EmailCommands;
import me.fennoto.justlogin.paper.command.SkinCommands;
import me.fennoto.justlogin.paper.config.ConfigUpdater;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.listener.ConfigureAuthListener;
import me.fennoto.justlogin.paper.listener.PlayerLifecycleListener;
import me.fennoto.justlogin.paper.listener.PreAuthProtectionListener;
import me.fennoto.justlogin.paper.listener.ProxyMessageListener;
import me.fennoto.justlogin.paper.util.Banner;
import me.fennoto.justlogin.paper.util.LogPasswordFilter;
import me.fennoto.justlogin.paper.util.Stats;
import me.fennoto.justlogin.paper.util.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/** Bootstrap for JustLogin: wires the {@link Scheduler}, the database, listeners and commands. */
public final class JustLogin extends JavaPlugin {

    private long enableStarted;

    private Scheduler scheduler;
    private volatile Messages earlyMessages;
    /** Written on the global region (storage phase), read from anywhere afterwards. */
    private volatile @Nullable Context context;
    /** Written on the database-opening thread, used by onDisable to close a half-open pool. */
    private volatile @Nullable Database openingDatabase;
    /** Set as soon as onDisable starts, so the async startup can stop early. */
    private volatile boolean shuttingDown;

    @Override
    public void onEnable() {
        this.enableStarted = System.nanoTime();
        saveDefaultConfig();
        // Order matters: a default file is written if missing, updated in place, and then re-read.
        // Settings below see the updated keys.
        ConfigUpdater.update(this);
        reloadConfig();

        Settings initialSettings = Settings.load(getConfig(), getDataFolder().toPath());
        // Messages are created immediately so listeners can use them before storage is ready.
        this.earlyMessages = new Messages(this);
        earlyMessages.load(initialSettings.language());

        this.scheduler = new PaperScheduler(this);

        // Redact passwords from console/log output early in startup.
        logFilter = LogPasswordFilter.installOnRoot();

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new ConfigureAuthListener(this), this);
        pm.registerEvents(new PlayerLifecycleListener(this), this);
        pm.registerEvents(new PreAuthProtectionListener(this), this);
        ProxyMessageListener proxyMessenger = new ProxyMessageListener(this);
        // The auth channel is bidirectional, so both plugin channels are registered here.
        Bukkit.getMessenger().registerIncomingPluginChannel(this, "justlogin:auth",
                proxyMessenger);
        Bukkit.getMessenger().registerOutgoingPluginChannel(this, "justlogin:auth");

        // Command registration goes through Paper's lifecycle manager.
        AuthCommands authCommands = new AuthCommands(this, proxyMessenger);
        AdminCommands adminCommands = new AdminCommands(this);
        EmailCommands emailCommands = new EmailCommands(this);
        SkinCommands skinCommands = new SkinCommands(this);
        // The commands are built before storage exists, so they must handle context() being null
        // until finishStartup finishes.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            authCommands.register(event.registrar());
            adminCommands.register(event.registrar());
            emailCommands.register(event.registrar());
            skinCommands.register(event.registrar());
        });

        // Storage needs neither Bukkit state nor a command registry, so it moves off the
        // global region entirely: mkdir + database open + migrations can take real time.
        Path dataDir = getDataFolder().toPath();
        // onEnable returns before storage is ready. Everything that needs the Context waits for
        // finishStartup.
        scheduler.runAsync(() -> openStorage(dataDir, initialSettings));
    }

    /**
     * Storage-phase half of startup, run on an async thread: prepares the data folder, loads the
     * server secrets, opens the database and runs migrations. Only the final wiring
     * ({@link #finishStartup}) needs the global region again.
     */
    private void openStorage(Path dataDir, Settings initialSettings) {
        final ServerSecrets secrets;
        try {
            Files.createDirectories(dataDir.resolve("data"));
            // Load (or create) the instance secrets.
            secrets = ServerSecrets.loadOrCreate(dataDir.resolve("secrets.key"));
        } catch (IOException e) {
            getLogger().severe("Failed to load/create secrets.key: " + e.getMessage());
            // disablePlugin is sent back to the global region because this runs async. No Database
            // exists yet, so nothing needs closing.
            scheduler.runGlobal(() -> getServer().getPluginManager().disablePlugin(this));
            return;
        }

        Database database = new Database(initialSettings.dbConfig());
        openingDatabase = database;
        // The pool is published before the flag is checked, so a disable racing with this step is
        // always handled by one side. If onDisable ran before, it saw no pool and this branch
        // closes it. If it runs after, it finds openingDatabase and closes it there.
        if (shuttingDown) {
            // Shutting down while the pool was opening: there is no context yet, so close
            // our own half-open pool.
            database.close();
            openingDatabase = null;
            return;
        }
        int schemaVersion;
        try {
            // If migration fails, the pool is closed here and the field cleared before disabling.
            // The onDisable triggered by disablePlugin then has nothing left to close.
            schemaVersion = Migrations.migrate(database);
        } catch (Exception e) {
            getLogger().severe("Database migration failed: " + e.getMessage());
            database.close();
            openingDatabase = null;
            scheduler.runGlobal(() -> getServer().getPluginManager().disablePlugin(this));
            return;
        }

        // openingDatabase stays set until finishStartup runs. A disable in that gap still closes
        // the pool from onDisable.
        scheduler.runGlobal(() -> finishStartup(initialSettings, database, secrets, schemaVersion));
    }

    /**
     * Context-phase half of startup, run on the global region: builds services, registers the
     * admin-GUI/API services, starts stats/updater, looks for legacy auth plugins and prints the
     * banner.
     */
    private void finishStartup(Settings initialSettings, Database database, ServerSecrets secrets, int schemaVersion) {
        // From here on this method owns the pool: it either closes it or hands it to the context.
        // Clearing the field keeps onDisable from closing it separately.
        openingDatabase = null;
        // isEnabled is false if the plugin was disabled between scheduling this task and running
        // it, for example by the failure paths in openStorage.
        if (!isEnabled() || shuttingDown) {
            database.close();
            return;
        }
        Context ctx = new Context(this, scheduler, initialSettings, earlyMessages, database, secrets);
        ctx.standalonePremium().install();
        getServer().getPluginManager().registerEvents(ctx.adminGui(), this);
        getServer().getServicesManager().register(
                JustLoginAPI.class, new JustLoginApiImpl(ctx), this, ServicePriority.Normal);
        // Assigned only after services, listeners and the API are registered. Callers that see a
        // non-null context through the volatile field therefore see it fully built, and onDisable
        // uses it to decide what to tear down.
        this.context = ctx;
        this.stats = Stats.start(this, initialSettings);

        // Clean up expired sessions, editor sessions, standalone-premium entries, captchas and
        // cooldowns every 5 minutes.
        cleanupTask = scheduler.runAsyncTimer(() -> {
            // Runs async: first after 1200 ticks (60 s at 20 ticks per second), then every 6000
            // ticks (5 minutes).
            ctx.authService().maintenanceCleanup();
            ctx.editorService().pruneExpired();
            ctx.standalonePremium().pruneExpired();
            ctx.captchaManager().pruneExpired();
            ctx.sessionManager().pruneExpired();
            ctx.pruneExpiredCooldowns();
        }, 20L * 60L, 20L * 60L * 5L);

        // Update checker, only when enabled in the settings.
        if (initialSettings.checkUpdates()) {
            this.updater = new UpdateChecker(getPluginMeta().getVersion(), getLogger());
            // Re-check every 12 hours so long-running servers pick up new releases.
            long twelveHoursTicks = 20L * 60L * 60L * 12L;
            // 20*60*60*12 = 864000 ticks, which is 12 hours at 20 ticks per second. The first
            // check comes after 20 ticks.
            updateTask = scheduler.runAsyncTimer(updater::check, 20L, twelveHoursTicks);
        }

        // Legacy auth-plugin advisory. Warn at startup and record the result on the context so
        // admins can be reminded later via {@link #notifyMigrationsIfAvailable}.
        List<String> conflicts = new ArrayList<>();
        // Only enabled plugins are reported, under the name the plugin reports rather than the
        // listed name.
        for (String legacyName : MigrationScanner.LEGACY_PLUGIN_NAMES) {
            Plugin loaded = getServer().getPluginManager().getPlugin(legacyName);
            if (loaded != null && loaded.isEnabled()) {
                conflicts.add(loaded.getName());
            }
        }
        // Set even when empty, so later reminders reflect this startup.
        ctx.setActiveConflictingPlugins(conflicts);
        if (!conflicts.isEmpty()) {
            getLogger().warning("[Migration] Conflicting auth plugin(s) currently enabled: "
                    + String.join(", ", conflicts)
                    + ". Remove their .jar files from plugins/ after running /jl import auto!");
        }
        // Filesystem scan — plugins/ is one level above our data folder. Async because it can
        // be slow on big installs.
        Path pluginsDir = getDataFolder().toPath().toAbsolutePath().normalize().getParent();
        scheduler.runAsync(() -> {
            List<MigrationScanner.DetectedSource> detected = MigrationScanner.scan(pluginsDir);
            // Written from the async scan. Until it runs, notifyMigrationsIfAvailable sees
            // whatever the context held before.
            ctx.setDetectedMigrations(detected);
            if (!detected.isEmpty()) {
                // The list is non-empty here, so the orElse fallback is never used.
                String summary = detected.stream()
                        .map(s -> s.displayName() + " [" + s.summary() + "]")
                        .reduce((a, b) -> a + ", " + b).orElse("");
                getLogger().info("[Migration] Detected " + detected.size()
                        + " legacy auth database(s): " + summary
                        + ". Run '/jl import auto' (or '/jl import auto --dry-run') to migrate.");
            }
        });

        Map<String, String> details = new java.util.LinkedHashMap<>();
        details.put("storage", initialSettings.dbConfig().dialect().name().toLowerCase(Locale.ROOT)
                + " (schema v" + schemaVersion + ")");
        // Proxy mode takes precedence. "hook unavailable" shows only when standalone premium is
        // configured, the hook is not active, and the server runs in offline mode.
        String hookNote = initialSettings.proxyEnabled()
                ? " · proxy " + initialSettings.proxyMode().name().toLowerCase(Locale.ROOT)
                : ctx.isStandalonePremiumActive()
                    ? " · standalone + premium (hook active)"
                    : (initialSettings.standalonePremiumEnabled() && !getServer().getOnlineMode()
                        ? " · standalone (hook unavailable)"
                        : " · standalone");
        details.put("auth", initialSettings.loginUi().name().toLowerCase(Locale.ROOT) + hookNote);
        details.put("locale", initialSettings.language());
        details.put("metrics", stats.active() ? "bStats active" : "disabled");
        // Clamped to at least 1 ms. A startup of 850_000 ns divides down to 0 and is shown as 1.
        long startupMs = Math.max(1L, (System.nanoTime() - enableStarted) / 1_000_000L);
        Banner.print(getComponentLogger(), getPluginMeta().getVersion(),
                getServer().getMinecraftVersion(), details, startupMs);
    }

    private @Nullable Stats stats;
    private @Nullable LogPasswordFilter logFilter;
    private @Nullable Runnable cleanupTask;
    private @Nullable Runnable updateTask;
    private @Nullable UpdateChecker updater;

    @Override
    public void onDisable() {
        // Set before anything else so the async openStorage and the queued finishStartup can see
        // the shutdown and stop early.
        shuttingDown = true;
        // Stop the scheduled tasks first so they cannot resubmit pool work while we shut down.
        if (cleanupTask != null) cleanupTask.run();
        if (updateTask != null) updateTask.run();
        if (stats != null) stats.close();
        if (logFilter != null) logFilter.uninstallFromRoot();
        Bukkit.getMessenger().unregisterIncomingPluginChannel(this, "justlogin:auth");
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(this, "justlogin:auth");
        // context is non-null only if finishStartup completed. Otherwise, at most a half-open pool
        // exists.
        if (context != null) {
            getServer().getServicesManager().unregisterAll(this);
            context.closeLocalEditor();
            context.standalonePremium().uninstall();
            context.sessionManager().clearAll();
            context.hashing().close();
            context.database().close();
        } else if (openingDatabase instanceof Database opening) {
            // Disabled while the worker was still opening the pool: the half-built pool is
            // not in {@link Context} yet, so close it directly. The field is read once, as the
            // worker may clear it meanwhile.
            opening.close();
            openingDatabase = null;
        }
    }

    /** Reloads {@code config.yml} from disk. */
    public void reloadPluginConfig() {
        Context ctx = this.context;
        // Before startup finishes, reloading does nothing and config.yml is not re-read.
        if (ctx == null) return;
        reloadConfig();
        Settings reloaded = Settings.load(getConfig(), getDataFolder().toPath());
        // The database pool is left as is.
        ctx.reloadSettings(reloaded);
    }

    /** Message an admin about a newer release, if the update check found one. */
    public void notifyUpdateIfAvailable(Player player) {
        UpdateChecker u = this.updater;
        Context ctx = this.context;
        // updater is null when update checks are disabled or startup has not finished.
        if (u == null || ctx == null || !player.hasPermission("justlogin.admin")) return;
        String newer = u.newerVersion();
        if (newer == null) return;
        String releaseUrl = u.url() != null ? u.url() : "https://downloads.example/justlogin/releases";
        ctx.messages().send(player, "update.available",
                Map.of("version", newer, "url", releaseUrl));
    }

    /**
     * Reminds an admin about legacy auth plugins to clean up and detected migration sources.
     * Permission-gated to the admin and import nodes.
     */
    public void notifyMigrationsIfAvailable(Player player) {
        Context ctx = this.context;
        if (ctx == null) return;
        // Either permission node is enough.
        if (!player.hasPermission("justlogin.admin")
                && !player.hasPermission("justlogin.admin.import")) return;
        List<String> conflicts = ctx.activeConflictingPlugins();
        if (!conflicts.isEmpty()) {
            ctx.messages().send(player, "admin.migration-conflict-warning",
                    Map.of("plugins", String.join(", ", conflicts)));
        }
        List<MigrationScanner.DetectedSource> detected = ctx.detectedMigrations();
        if (!detected.isEmpty()) {
            ctx.messages().send(player, "admin.migration-detected-header",
                    Map.of("count", String.valueOf(detected.size())));
            for (MigrationScanner.DetectedSource src : detected) {
                ctx.messages().sendRaw(player, "admin.migration-detected-line",
                        Map.of("source", src.displayName(), "summary", src.summary()));
            }
            ctx.messages().sendRaw(player, "admin.migration-detected-auto-btn");
        }
    }

    public @Nullable Context context() { return context; }

    public Messages earlyMessages() { return earlyMessages; }

    public @Nullable UpdateChecker updater() { return updater; }
}
