package me.fennoto.justlogin.paper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.fennoto.justlogin.core.crypto.HashingExecutor;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.importer.MigrationScanner;
import me.fennoto.justlogin.core.security.LoginRateLimiter;
import me.fennoto.justlogin.core.security.UsernameValidator;
import me.fennoto.justlogin.core.service.AuthService;
import me.fennoto.justlogin.core.service.EmailRecoveryService;
import me.fennoto.justlogin.core.service.MojangApiClient;
import me.fennoto.justlogin.core.service.MojangSessionClient;
import me.fennoto.justlogin.core.service.MojangSkinClient;
import me.fennoto.justlogin.core.service.SmtpMailer;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;
import me.fennoto.justlogin.core.storage.BackupCodeStore;
import me.fennoto.justlogin.core.storage.Database;
import me.fennoto.justlogin.core.storage.SessionStore;
import me.fennoto.justlogin.editor.EditorService;
import me.fennoto.justlogin.editor.LocalHttpEditorServer;
import me.fennoto.justlogin.paper.auth.AuthSessionManager;
import me.fennoto.justlogin.paper.auth.CaptchaManager;
import me.fennoto.justlogin.paper.auth.PaperAuthCoordinator;
import me.fennoto.justlogin.paper.command.HelpRenderer;
import me.fennoto.justlogin.paper.config.Messages;
import me.fennoto.justlogin.paper.config.Settings;
import me.fennoto.justlogin.paper.dialog.DialogUi;
import me.fennoto.justlogin.paper.dialog.PaperDialogUi;
import me.fennoto.justlogin.paper.gui.AdminGui;
import me.fennoto.justlogin.paper.premium.StandaloneLoginBridge;
import me.fennoto.justlogin.paper.premium.StandalonePremiumManager;
import me.fennoto.justlogin.paper.util.ClientCapabilityCheck;
import me.fennoto.justlogin.paper.util.ProxyStartupCheck;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * Shared dependency container. Services are built once in the constructor; settings,
 * proxy signer and the local editor server are swapped on {@link #reloadSettings(Settings)}.
 *
 * <h2>Service glossary</h2>
 * <ul>
 *   <li><b>storage.*</b>: persistence (accounts, sessions, backup codes, audit).</li>
 *   <li><b>Auth/recovery services</b>: password, email recovery, editor mutations.</li>
 *   <li><b>Paper UX</b>: session manager, captcha, dialogs, admin GUI.</li>
 *   <li><b>Proxy / premium</b>: {@link ProxyTokenSigner} for proxy messages, or
 *       {@link StandalonePremiumManager} on a standalone premium Paper backend.</li>
 * </ul>
 */
public final class Context {

    private final JavaPlugin plugin;
    private final Scheduler scheduler;
    private final Logger logger;

    /**
     * Settings are volatile, and the service lambdas read settings on every call. After
     * reloadSettings, those services see the new values without being rebuilt.
     */
    private volatile Settings settings;
    private final Messages messages;
    private final Database database;
    /**
     * This field is assigned only in the constructor. The services receive the value passed in
     * here.
     */
    private volatile ServerSecrets secrets;

    private final HashingExecutor hashing;
    private final LoginRateLimiter rateLimiter;

    private final AccountStore accounts;
    private final SessionStore sessions;
    private final BackupCodeStore backupCodes;
    private final AuditStore audit;

    private final AuthService authService;
    private final EmailRecoveryService emailRecovery;
    private final EditorService editorService;

    /** {@code null} when the local HTTP editor is disabled or failed to start. */
    private volatile @Nullable LocalHttpEditorServer localEditorServer;

    private final AuthSessionManager sessionManager;
    private final CaptchaManager captchaManager;
    private final DialogUi dialogUi;
    private final AdminGui adminGui;
    /** Per-player client detection. */
    private final ClientCapabilityCheck capabilities;
    private final PaperAuthCoordinator coordinator;
    /** Standalone premium auto-login. */
    private final StandalonePremiumManager standalonePremium;

    /** Mojang skin lookups. */
    private final MojangSkinClient skinClient;
    /** Per-player skin-change cooldown end timestamps (epoch ms). */
    private final Map<UUID, Long> skinCooldownUntil = new ConcurrentHashMap<>();

    /** Detected migration sources. Empty list = scan found nothing. */
    private volatile List<MigrationScanner.DetectedSource> detectedMigrations = List.of();
    /** Names of incompatible plugins that are active. */
    private volatile List<String> activeConflictingPlugins = List.of();

    /** Replaced on settings reload; null when proxy is disabled or misconfigured. */
    private volatile @Nullable ProxyTokenSigner proxySigner;
    /** True when the proxy startup check failed. */
    private volatile boolean proxyMisconfigured;
    /** Whether Paper's proxy forwarding is enabled, cached from the last settings apply. */
    private volatile boolean paperForwardingEnabled;

    public Context(
            JavaPlugin plugin,
            Scheduler scheduler,
            Settings initialSettings,
            Messages messages,
            Database database,
            ServerSecrets baseSecrets) {

        this.plugin = plugin;
        this.scheduler = scheduler;
        this.logger = plugin.getLogger();

        this.settings = initialSettings;
        this.messages = messages;
        this.database = database;
        this.secrets = baseSecrets;

        // Hash concurrency and queue limits come only from the initial settings. A reload does not
        // resize the executor.
        this.hashing = new HashingExecutor(
                initialSettings.core().maxConcurrentHashes(),
                initialSettings.core().maxQueuedHashes());
        // The same limiter instance is passed to both AuthService and EmailRecoveryService.
        this.rateLimiter = new LoginRateLimiter(System::currentTimeMillis);

        this.accounts = new AccountStore(database);
        this.sessions = new SessionStore(database);
        this.backupCodes = new BackupCodeStore(database);
        this.audit = new AuditStore(database);

        this.authService = new AuthService(
                accounts,
                sessions,
                backupCodes,
                audit,
                secrets,
                hashing,
                rateLimiter,
                () -> settings.core(),
                System::currentTimeMillis);

        this.emailRecovery = new EmailRecoveryService(
                accounts,
                sessions,
                audit,
                secrets,
                hashing,
                rateLimiter,
                new SmtpMailer(() -> settings.smtpConfig()),
                () -> settings.core(),
                () -> settings.smtpConfig(),
                System::currentTimeMillis);

        this.editorService = new EditorService(accounts, audit, System::currentTimeMillis);

        this.sessionManager = new AuthSessionManager();
        this.captchaManager = new CaptchaManager(System::currentTimeMillis);
        // The single-password flag is read from the current settings each time the dialog asks for
        // it.
        this.dialogUi = new PaperDialogUi(messages, () -> settings.dialogSinglePassword());
        // This passes a partly built Context. At this point standalonePremium, skinClient,
        // proxySigner and localEditorServer are still unassigned, so AdminGui and
        // PaperAuthCoordinator get null from those accessors if they call them during
        // construction.
        this.adminGui = new AdminGui(this);
        this.capabilities = new ClientCapabilityCheck();
        this.coordinator = new PaperAuthCoordinator(this);
        final StandaloneLoginBridge loginBridge = StandaloneLoginBridge.tryCreate(this.logger);
        // paperForwardingEnabled stays false until applyProxySettings runs at the end of this
        // constructor. The supplier reads the field on each call, so it picks up later values.
        this.standalonePremium = new StandalonePremiumManager(
                this.scheduler,
                this.messages,
                this.capabilities,
                this.accounts,
                this.audit,
                this.secrets,
                () -> this.settings,
                () -> this.paperForwardingEnabled,
                loginBridge,
                new MojangSessionClient());

        // Skin lookups use their own MojangApiClient with the skins cache TTL.
        final MojangApiClient skinMojangApi =
                new MojangApiClient(
                        () -> this.settings.skinsCacheSeconds(),
                        System::currentTimeMillis);
        this.skinClient = new MojangSkinClient(
                skinMojangApi,
                () -> this.settings.skinsCacheSeconds(),
                System::currentTimeMillis);

        // Proxy and editor settings are applied only after every service field is assigned. Reload
        // applies them in the same order.
        applyProxySettings(initialSettings);
        applyEditorSettings(initialSettings);
    }

    /**
     * Applies reloaded settings. Messages, proxy signer and the local editor host are
     * refreshed; the services keep the {@link ServerSecrets} they were built with.
     */
    public void reloadSettings(Settings reloaded) {
        // Settings are assigned first so that the settings suppliers and both apply methods below
        // see the reloaded values.
        this.settings = reloaded;
        this.messages.load(reloaded.language());
        // Drop cached skin lookups so the new settings apply
        this.skinClient.clearCache();
        applyProxySettings(reloaded);
        applyEditorSettings(reloaded);
    }

    /**
     * Stops any running local HTTP editor host and starts a new one when
     * {@link Settings#editorLocalHttpEnabled()} is true.
     */
    private synchronized void applyEditorSettings(Settings s) {
        // This method is synchronized so that two overlapping reloads cannot both start a server.
        // The old server is closed before the new one starts, so the same port can be bound again.
        if (localEditorServer != null) {
            localEditorServer.close();
            localEditorServer = null;
        }
        if (!s.editorLocalHttpEnabled()) {
            return;
        }
        // Any start failure is logged and leaves localEditorServer null. This covers a bind error,
        // a non-loopback host and a missing bundled page. The effective editor URLs then fall back
        // to the configured ones.
        try {
            localEditorServer = LocalHttpEditorServer.start(
                    s.editorLocalHttpBind(), s.editorLocalHttpPort());
            logger.info("Local loopback web editor enabled at " + localEditorServer.baseUrl());
        } catch (Exception e) {
            logger.warning("Could not start local web editor HTTP server: " + e.getMessage());
        }
    }

    /** Stop the local HTTP host. */
    public void closeLocalEditor() {
        // The volatile field is read once into a local, so the null check and close() act on the
        // same instance.
        LocalHttpEditorServer srv = localEditorServer;
        if (srv != null) {
            srv.close();
            localEditorServer = null;
        }
    }

    /**
     * Browser-facing editor URL: the local HTTP server when running,
     * otherwise {@code editor.web-url}.
     */
    public String effectiveEditorWebUrl() {
        LocalHttpEditorServer srv = localEditorServer;
        // The local server is read once, so the null check and baseUrl() use the same instance
        // even if a reload runs concurrently.
        return srv != null ? srv.baseUrl() : settings.editorWebUrl();
    }

    /**
     * Relay base URL: the local HTTP server when running, otherwise {@code editor.relay-url}.
     */
    public String effectiveEditorRelayUrl() {
        LocalHttpEditorServer srv = localEditorServer;
        return srv != null ? srv.baseUrl() : settings.editorRelayUrl();
    }

    public boolean isLocalEditorRunning() {
        return localEditorServer != null;
    }

    // ---------- proxy helpers ----------

    /** Emit a state push to the proxy directly after a local state transition. */
    public void notifyProxyState(Player player, ProxyTokenSigner.MessageType type, long accountId) {
        ProxyTokenSigner signer = this.proxySigner;
        // Nothing is sent when there is no signer, the proxy is disabled, or the last startup
        // check failed.
        if (signer == null || !settings.proxyEnabled() || proxyMisconfigured) {
            return;
        }
        byte[] payload = signer.sign(
                type,
                accountId,
                UsernameValidator.normalizeLower(player.getName()),
                player.getUniqueId(),
                System.currentTimeMillis());
        player.sendPluginMessage(plugin, "justlogin:auth", payload);
    }

    private void applyProxySettings(Settings s) {
        // For a data folder of /srv/mc/plugins/JustLogin, the parent is /srv/mc/plugins and the
        // server root is /srv/mc. If either level is missing, the working directory is used
        // instead.
        Path serverRoot = plugin.getDataFolder().toPath().toAbsolutePath().normalize().getParent();
        if (serverRoot != null && serverRoot.getParent() != null) {
            // Data folder's parent is the plugins directory; its parent is the server root
            serverRoot = serverRoot.getParent();
        } else {
            serverRoot = Path.of(".").toAbsolutePath().normalize();
        }
        // The forwarding flag is updated even when the check below fails.
        this.paperForwardingEnabled = ProxyStartupCheck.isPaperProxyForwardingEnabled(serverRoot);

        ProxyStartupCheck.CheckResult check = ProxyStartupCheck.evaluate(s, serverRoot);
        for (String w : check.warnings()) {
            logger.warning("[ProxyCheck] " + w);
        }
        if (!check.healthy()) {
            for (String err : check.errors()) {
                logger.severe("[ProxyCheck] " + err);
            }
            logger.severe("[ProxyCheck] Failing closed: incoming connections will be rejected until proxy configuration is fixed.");
            // Failing closed nulls the signer, so notifyProxyState sends nothing until a reload
            // passes the check.
            this.proxyMisconfigured = true;
            this.proxySigner = null;
            return;
        }

        this.proxyMisconfigured = false;
        // If the proxy is enabled but the shared secret is blank, a healthy check still leaves the
        // signer null.
        if (s.proxyEnabled() && !s.proxySharedSecret().isBlank()) {
            // The result of withProxySecret is used only to build the signer. The secrets field
            // keeps the base secrets.
            this.proxySigner = new ProxyTokenSigner(secrets.withProxySecret(s.proxySharedSecret()).proxySecret());
        } else {
            this.proxySigner = null;
        }
    }

    // ---------- accessors ----------

    public JavaPlugin plugin() {
        return plugin;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public Logger logger() {
        return logger;
    }

    public Settings settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }

    public Database database() {
        return database;
    }

    public ServerSecrets secrets() {
        return secrets;
    }

    public HashingExecutor hashing() {
        return hashing;
    }

    public LoginRateLimiter rateLimiter() {
        return rateLimiter;
    }

    public AccountStore accounts() {
        return accounts;
    }

    public SessionStore sessions() {
        return sessions;
    }

    public BackupCodeStore backupCodes() {
        return backupCodes;
    }

    public AuditStore audit() {
        return audit;
    }

    public AuthService authService() {
        return authService;
    }

    public EmailRecoveryService emailRecovery() {
        return emailRecovery;
    }

    public EditorService editorService() {
        return editorService;
    }

    public AuthSessionManager sessionManager() {
        return sessionManager;
    }

    public CaptchaManager captchaManager() {
        return captchaManager;
    }

    public DialogUi dialogUi() {
        return dialogUi;
    }

    public AdminGui adminGui() {
        return adminGui;
    }

    public ClientCapabilityCheck capabilities() {
        return capabilities;
    }

    public PaperAuthCoordinator coordinator() {
        return coordinator;
    }

    public StandalonePremiumManager standalonePremium() {
        return standalonePremium;
    }

    public MojangSkinClient skinClient() {
        return skinClient;
    }

    /** {@code true} when standalone premium handling is active at runtime. */
    public boolean isStandalonePremiumActive() {
        return standalonePremium.isActiveRuntime();
    }

    public @Nullable ProxyTokenSigner proxySigner() {
        return proxySigner;
    }

    public boolean isProxyMisconfigured() {
        return proxyMisconfigured;
    }

    /**
     * Remaining time on the skin-change cooldown for {@code playerUuid}, in seconds (>= 0).
     * Returns 0 when the player is free to change or the entry is expired (cleaned up inline).
     */
    public long remainingSkinCooldownSeconds(UUID playerUuid) {
        Long until = skinCooldownUntil.get(playerUuid);
        if (until == null) {
            return 0L;
        }
        // The cooldown end time comes from markSkinChanged, which uses the same millisecond clock.
        long diffMs = until - System.currentTimeMillis();
        if (diffMs <= 0L) {
            skinCooldownUntil.remove(playerUuid, until); // Only removes if the entry is unchanged.
            return 0L;
        }
        // This is ceiling division, so a partial second counts as a full one. For example, 1 ms
        // left gives 1, 1000 ms gives 1, and 1001 ms gives 2.
        return (diffMs + 999L) / 1000L;
    }

    /**
     * Starts the skin-change cooldown for the player. No-op when the configured
     * cooldown is {@code 0} or less.
     */
    public void markSkinChanged(UUID playerUuid) {
        long cooldownSec = settings.skinCooldownSeconds();
        if (cooldownSec > 0L) {
            // For example, a 30 s cooldown stores now + 30,000 ms. A second call replaces the
            // earlier end time.
            skinCooldownUntil.put(playerUuid, System.currentTimeMillis() + cooldownSec * 1000L);
        }
    }

    /** Drop expired cooldown entries. */
    public void pruneExpiredCooldowns() {
        long now = System.currentTimeMillis();
        // An entry whose end time equals now counts as expired here, matching the diffMs <= 0 rule
        // in remainingSkinCooldownSeconds.
        skinCooldownUntil.entrySet().removeIf(e -> e.getValue() <= now);
    }

    /** The /help renderer parameterised with current feature flags + version. */
    public HelpRenderer helpRenderer() {
        // Premium login needs an offline-mode backend behind a proxy or standalone premium
        boolean onlineMode = Bukkit.getServer() != null
                && Bukkit.getServer().getOnlineMode();
        // An online-mode server is never premium-capable. If Bukkit has no server instance, the
        // server is treated as offline mode.
        boolean premiumCapable = !onlineMode && (settings.proxyEnabled() || isStandalonePremiumActive());
        return new HelpRenderer(
                messages,
                plugin.getPluginMeta().getVersion(),
                settings.smtpConfig().enabled(),
                settings.captchaEnabled(),
                premiumCapable,
                settings.skinsEnabled() && settings.skinsCommandEnabled());
    }

    /** Read-only snapshot of detected migration sources (empty list when scan found nothing). */
    public List<MigrationScanner.DetectedSource> detectedMigrations() {
        return detectedMigrations;
    }

    public void setDetectedMigrations(
            List<MigrationScanner.DetectedSource> detectedMigrations) {
        // The list is copied into an immutable list, so later changes to the caller's list are not
        // seen. A null list or null element throws NullPointerException.
        this.detectedMigrations = List.copyOf(detectedMigrations);
    }

    /** Incompatible plugins that are active. */
    public List<String> activeConflictingPlugins() {
        return activeConflictingPlugins;
    }

    public void setActiveConflictingPlugins(List<String> activeConflictingPlugins) {
        // This stores an immutable copy, with the same null rules as setDetectedMigrations.
        this.activeConflictingPlugins = List.copyOf(activeConflictingPlugins);
    }
}
