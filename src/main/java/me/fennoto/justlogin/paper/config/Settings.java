/*
 * Builds an immutable snapshot of the plugin's configuration from a Bukkit ConfigurationSection.
 * The static load reads each key with a default and clamps numeric values into fixed ranges. It
 * also falls back from newer keys to legacy ones. Password, rate-limit, session, TOTP,
 * premium-lookup and some skin values are packed into a CoreSettings, and everything else becomes
 * a record component. The shorter constructors chain 120 → 93 → 64 → canonical, each filling in
 * the same defaults load uses, and the skin getters read back through the nested CoreSettings.
 */
package me.fennoto.justlogin.paper.config;

import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.fennoto.justlogin.core.model.CoreSettings;
import me.fennoto.justlogin.core.model.SmtpConfig;
import me.fennoto.justlogin.core.storage.DbConfig;

import org.bukkit.configuration.ConfigurationSection;

/** Holds every config knob of JustLogin. */
public record Settings(
        String language,
        UiMode loginUi,
        int timeoutSeconds,
        boolean kickDuplicateOnline,
        boolean fallbackForLegacyClients,
        boolean titleReminder,
        /** Dialog login/register forms use one password field instead of two. */
        boolean dialogSinglePassword,
        /** Use Cumulus native forms for Bedrock players. */
        boolean bedrockCumulusForms,
        /** Captcha for brute-forcers. */
        boolean captchaEnabled,
        boolean captchaRequireOnRegister,
        int captchaTriggerAfterFailures,
        int captchaLength,
        int captchaExpireSeconds,
        CoreSettings core,
        boolean standalonePremiumEnabled,
        boolean standalonePreventProxyConnections,
        /**
         * A premium player keeps the option of password login instead of
         * silent auto-login. Default false.
         */
        boolean premiumFallbackToPassword,
        boolean proxyEnabled,
        ProxyMode proxyMode,
        String proxySharedSecret,
        boolean requireForwardingConfig,
        /** Which database JustLogin stores accounts in. */
        DbConfig dbConfig,
        /** Outgoing-mail config; disabled by default. */
        SmtpConfig smtpConfig,
        /** Web-editor frontend URL. */
        String editorWebUrl,
        /** Paste relay the snapshot is uploaded to (bytebin-compatible). */
        String editorRelayUrl,
        int editorPageSize,
        int editorTtlSeconds,
        /** Start the local HTTP server for the editor. */
        boolean editorLocalHttpEnabled,
        String editorLocalHttpBind,
        int editorLocalHttpPort,
        boolean checkUpdates,
        boolean metrics,
        /** Player-facing skin selector command; mirrors {@code skins.command-enabled}. */
        boolean skinsCommandEnabled,
        long skinCooldownSeconds) {

    /**
     * Fills the two skin components with true and 60, the same values load uses when
     * skins.command-enabled and skins.cooldown-seconds are absent.
     */
    public Settings(String language, UiMode loginUi, int timeoutSeconds,
                    boolean kickDuplicateOnline, boolean fallbackForLegacyClients,
                    boolean titleReminder, boolean dialogSinglePassword,
                    boolean bedrockCumulusForms,
                    boolean captchaEnabled, boolean captchaRequireOnRegister,
                    int captchaTriggerAfterFailures, int captchaLength, int captchaExpireSeconds,
                    CoreSettings core,
                    boolean standalonePremiumEnabled, boolean standalonePreventProxyConnections,
                    boolean premiumFallbackToPassword,
                    boolean proxyEnabled, ProxyMode proxyMode, String proxySharedSecret,
                    boolean requireForwardingConfig,
                    DbConfig dbConfig, SmtpConfig smtpConfig,
                    String editorWebUrl, String editorRelayUrl,
                    int editorPageSize, int editorTtlSeconds,
                    boolean editorLocalHttpEnabled, String editorLocalHttpBind,
                    int editorLocalHttpPort,
                    boolean checkUpdates, boolean metrics) {
        // Delegates to the canonical constructor, so the skin defaults are appended last to match
        // the component order.
        this(language, loginUi, timeoutSeconds, kickDuplicateOnline, fallbackForLegacyClients,
                titleReminder, dialogSinglePassword, bedrockCumulusForms,
                captchaEnabled, captchaRequireOnRegister, captchaTriggerAfterFailures,
                captchaLength, captchaExpireSeconds,
                core, standalonePremiumEnabled, standalonePreventProxyConnections,
                premiumFallbackToPassword,
                proxyEnabled, proxyMode, proxySharedSecret, requireForwardingConfig,
                dbConfig, smtpConfig, editorWebUrl, editorRelayUrl, editorPageSize, editorTtlSeconds,
                editorLocalHttpEnabled, editorLocalHttpBind, editorLocalHttpPort,
                checkUpdates, metrics, true, 60);
    }

    /**
     * Supplies premiumFallbackToPassword as false and then goes through the constructor above, so
     * callers of this form also get the skin defaults.
     */
    public Settings(String language, UiMode loginUi, int timeoutSeconds,
                    boolean kickDuplicateOnline, boolean fallbackForLegacyClients,
                    boolean titleReminder, boolean dialogSinglePassword,
                    boolean bedrockCumulusForms,
                    boolean captchaEnabled, boolean captchaRequireOnRegister,
                    int captchaTriggerAfterFailures, int captchaLength, int captchaExpireSeconds,
                    CoreSettings core,
                    boolean standalonePremiumEnabled, boolean standalonePreventProxyConnections,
                    boolean proxyEnabled, ProxyMode proxyMode, String proxySharedSecret,
                    boolean requireForwardingConfig,
                    DbConfig dbConfig, SmtpConfig smtpConfig,
                    String editorWebUrl, String editorRelayUrl,
                    int editorPageSize, int editorTtlSeconds,
                    boolean editorLocalHttpEnabled, String editorLocalHttpBind,
                    int editorLocalHttpPort,
                    boolean checkUpdates, boolean metrics) {
        // The literal false sits right after standalonePreventProxyConnections because that is the
        // slot premiumFallbackToPassword takes in the longer signature.
        this(language, loginUi, timeoutSeconds, kickDuplicateOnline, fallbackForLegacyClients,
                titleReminder, dialogSinglePassword, bedrockCumulusForms,
                captchaEnabled, captchaRequireOnRegister, captchaTriggerAfterFailures,
                captchaLength, captchaExpireSeconds,
                core, standalonePremiumEnabled, standalonePreventProxyConnections,
                false, proxyEnabled, proxyMode, proxySharedSecret, requireForwardingConfig,
                dbConfig, smtpConfig, editorWebUrl, editorRelayUrl, editorPageSize, editorTtlSeconds,
                editorLocalHttpEnabled, editorLocalHttpBind, editorLocalHttpPort,
                checkUpdates, metrics);
    }

    public Settings(String language, UiMode loginUi, int timeoutSeconds,
                    boolean kickDuplicateOnline, boolean fallbackForLegacyClients,
                    boolean titleReminder, CoreSettings core,
                    boolean standalonePremiumEnabled, boolean standalonePreventProxyConnections,
                    boolean proxyEnabled, ProxyMode proxyMode, String proxySharedSecret,
                    boolean requireForwardingConfig,
                    DbConfig dbConfig, String editorWebUrl, String editorRelayUrl,
                    int editorPageSize, int editorTtlSeconds,
                    boolean checkUpdates, boolean metrics) {
        // Positional arguments of the same type must keep this exact order. Swapping two ints or
        // booleans still compiles but silently moves values between settings.
        this(language, loginUi, timeoutSeconds, kickDuplicateOnline, fallbackForLegacyClients,
                titleReminder, true, true, true, false, 3, 5, 120, core,
                standalonePremiumEnabled, standalonePreventProxyConnections, false,
                proxyEnabled, proxyMode, proxySharedSecret, requireForwardingConfig,
                dbConfig, SmtpConfig.disabled(), editorWebUrl, editorRelayUrl,
                editorPageSize, editorTtlSeconds, false, "127.0.0.1", 8787,
                checkUpdates, metrics);
    }

    /**
     * These skin values live only inside core; only the command toggle and cooldown are stored on
     * the record itself.
     */
    public boolean skinsEnabled() { return core.skinsEnabled(); }
    public boolean skinsRestoreCrackedByName() { return core.skinsRestoreCrackedByName(); }
    public long skinsCacheSeconds() { return core.skinsCacheSeconds(); }

    /**
     * load picks COMMAND only when login.ui equals "command" ignoring case; any other text,
     * including typos, yields DIALOG.
     */
    public enum UiMode { DIALOG, COMMAND }

    /** Proxy setup the server runs under. */
    public enum ProxyMode { STANDALONE, VELOCITY, BUNGEE }

    /**
     * Reads every value once, in a single pass. dataFolder is only used to resolve a SQLite file
     * path. Unknown keys are ignored, and missing keys take the default passed to each getter.
     */
    public static Settings load(ConfigurationSection cfg, Path dataFolder) {
        // The inner lookup is only the default of the outer one, so "locale" wins when present,
        // "language" is used otherwise, and "en" applies when neither exists.
        String language = cfg.getString("locale", cfg.getString("language", "en"));
        UiMode ui = "command".equalsIgnoreCase(cfg.getString("login.ui", "dialog"))
                ? UiMode.COMMAND : UiMode.DIALOG;
        // Clamps to 10..600 seconds, so 5 becomes 10 and 900 becomes 600.
        int timeout = Math.max(10, Math.min(600, cfg.getInt("login.timeout-seconds", 60)));
        boolean kickDup = cfg.getBoolean("login.kick-duplicate-online", true);
        boolean legacy = cfg.getBoolean("login.fallback-for-legacy-clients", true);
        boolean title = cfg.getBoolean("login.title-reminder", true);
        boolean dialogSinglePw = cfg.getBoolean("login.dialog-single-password", true);
        boolean cumulus = cfg.getBoolean("bedrock.cumulus-forms", true);
        boolean captchaEnabled = cfg.getBoolean("captcha.enabled", true);
        boolean captchaRequireOnRegister = cfg.getBoolean("captcha.require-on-register", false);
        // Only a floor is applied here; a negative value becomes 0.
        int captchaTrigger = Math.max(0, cfg.getInt("captcha.trigger-after-failures", 3));
        // Clamps to 4..10 characters, so 12 becomes 10 and 2 becomes 4.
        int captchaLength = Math.max(4, Math.min(10, cfg.getInt("captcha.length", 5)));
        // Floor of 30 seconds with no upper bound.
        int captchaExpire = Math.max(30, cfg.getInt("captcha.expire-seconds", 120));

        String rawRegex = cfg.getString("username.regex", "^[a-zA-Z0-9_]{3,16}$");
        Pattern username;
        try {
            // A pattern that fails to compile does not stop loading. The catch below swaps in the
            // default pattern without reporting anything.
            username = Pattern.compile(rawRegex);
        } catch (PatternSyntaxException e) {
            // This literal must stay identical to the default on the rawRegex line so a broken
            // regex behaves like an absent one.
            username = Pattern.compile("^[a-zA-Z0-9_]{3,16}$");
        }
        int minLen = Math.max(4, cfg.getInt("password.min-length", 8));
        // The maximum is never below the minimum. For example, min-length 20 with max-length 10
        // gives 20 and 20, while min-length 2 is raised to 4 first.
        int maxLen = Math.max(minLen, cfg.getInt("password.max-length", 128));
        boolean rejectUserPw = cfg.getBoolean("password.reject-username-as-password", true);
        boolean rejectCommon = cfg.getBoolean("password.reject-common-passwords", true);
        // Argon2 memory is in KiB with a floor of 4096; iterations and parallelism below are each
        // floored at 1.
        int argonMem = Math.max(4096, cfg.getInt("password.argon2.memory-kib", 19456));
        int argonIter = Math.max(1, cfg.getInt("password.argon2.iterations", 2));
        int argonPar = Math.max(1, cfg.getInt("password.argon2.parallelism", 1));
        int hashConcurrent = Math.max(1, cfg.getInt("password.hashing.max-concurrent", 4));
        // The queue floor of 4 is independent of max-concurrent; no relation between the two is
        // enforced.
        int hashQueued = Math.max(4, cfg.getInt("password.hashing.max-queued", 64));
        int byAccIp = Math.max(1, cfg.getInt("rate-limit.max-attempts-per-account-ip", 5));
        // The per-IP limit is raised to at least the per-account-IP limit. For example,
        // per-account 10 and per-IP 5 give 10 and 10.
        int byIp = Math.max(byAccIp, cfg.getInt("rate-limit.max-attempts-per-ip", 20));
        long backoff = Math.max(0, cfg.getLong("rate-limit.base-backoff-millis", 1000));
        // Lockout is floored at 5 seconds, and backoff above at 0 milliseconds.
        long lockout = Math.max(5, cfg.getLong("rate-limit.lockout-seconds", 300));
        boolean sessions = cfg.getBoolean("sessions.enabled", false);
        // Session length has a 60-second floor even when sessions are disabled.
        long sessionSeconds = Math.max(60, cfg.getLong("sessions.duration-seconds", 3600));
        String totpIssuer = cfg.getString("totp.issuer", "JustLogin");
        // The TOTP window is clamped to 0..3 steps, so 5 becomes 3.
        int totpWindow = Math.max(0, Math.min(3, cfg.getInt("totp.window-steps", 1)));
        boolean standalonePremium = cfg.getBoolean("premium.standalone-enabled", true);
        boolean preventProxy = cfg.getBoolean("premium.prevent-proxy-connections", false);
        // Keep password login as the premium player's own option (default off).
        boolean premiumPasswordFallback = cfg.getBoolean("premium.fallback-to-password", false);
        // New `premium.*` section first, then legacy `proxy.*` (read-through).
        boolean autoMojang = cfg.contains("premium.auto-detect-mojang")
                ? cfg.getBoolean("premium.auto-detect-mojang", false)
                : cfg.getBoolean("proxy.auto-detect-mojang", false);
        // The floor of 10 applies after choosing the section, so a legacy
        // proxy.mojang-cache-seconds of 5 still becomes 10.
        long mojangCache = Math.max(10, cfg.contains("premium.mojang-cache-seconds")
                ? cfg.getLong("premium.mojang-cache-seconds", 300)
                : cfg.getLong("proxy.mojang-cache-seconds", 300));
        // Both this and audit retention are floored at 0, so negative values turn into 0.
        int regIpMax = Math.max(0, cfg.getInt("registration.max-accounts-per-ip", 5));
        int auditRetention = Math.max(0, cfg.getInt("audit.retention-days", 90));
        boolean skinsEnabled = cfg.getBoolean("skins.enabled", true);
        boolean skinsRestoreCracked = cfg.getBoolean("skins.restore-cracked-by-name", true);
        boolean skinsCommand = cfg.getBoolean("skins.command-enabled", true);
        long skinCooldown = Math.max(0, cfg.getLong("skins.cooldown-seconds", 60));
        // The skins cache has a 10-second floor. The cooldown above only has a floor of 0.
        long skinsCacheSeconds = Math.max(10, cfg.getLong("skins.cache-seconds", 600));
        boolean proxyEnabled = cfg.getBoolean("proxy.enabled", false);
        // proxy.mode is parsed independently of proxy.enabled, so a mode is chosen even when the
        // proxy is off.
        ProxyMode proxyMode = parseProxyMode(cfg.getString("proxy.mode", "standalone"));
        String sharedSecret = cfg.getString("proxy.shared-secret", "");
        boolean requireFwd = cfg.getBoolean("proxy.require-forwarding-config", true);

        // `storage.*` is the canonical section; `database.*` is the legacy name
        // (read-through so existing configs keep working).
        String storePrefix = cfg.contains("storage.type") || cfg.isConfigurationSection("storage")
                ? "storage" : "database";
        // Lowercasing with Locale.ROOT lets values like "MySQL" or "SQLite" match regardless of
        // the server's default locale.
        String dbType = cfg.getString(storePrefix + ".type", "sqlite").toLowerCase(java.util.Locale.ROOT);
        DbConfig dbConfig;
        // Both "mariadb" and "mysql" map to the MARIADB dialect. Every other type, including
        // misspellings, falls through to SQLite.
        if ("mariadb".equals(dbType) || "mysql".equals(dbType)) {
            // All connection keys are read under the chosen prefix, so a config that uses
            // storage.* never mixes in database.* values. The pool size is floored at 2.
            dbConfig = new DbConfig(DbConfig.Dialect.MARIADB, null,
                    cfg.getString(storePrefix + ".mariadb.host", "localhost"),
                    cfg.getInt(storePrefix + ".mariadb.port", 3306),
                    cfg.getString(storePrefix + ".mariadb.database", "justlogin"),
                    cfg.getString(storePrefix + ".mariadb.user", "root"),
                    cfg.getString(storePrefix + ".mariadb.password", ""),
                    Math.max(2, cfg.getInt(storePrefix + ".mariadb.pool-size", 10)),
                    cfg.getString(storePrefix + ".mariadb.ssl-mode", ""));
        } else {
            String fileRel = cfg.getString(storePrefix + ".sqlite.file", "data/justlogin.db");
            // Path.resolve returns the given path unchanged when it is absolute. A relative one
            // such as data/justlogin.db lands under dataFolder, and normalize collapses "." and
            // ".." segments.
            Path file = dataFolder.resolve(fileRel).normalize();
            // The SQLite pool is floored at 1 connection.
            dbConfig = DbConfig.sqlite(file,
                    Math.max(1, cfg.getInt(storePrefix + ".sqlite.pool-size", 4)));
        }

        String editorWebUrl = cfg.getString("editor.web-url", "https://editor.example");
        String editorRelayUrl = cfg.getString("editor.relay-url", "https://bytebin.lucko.me");
        // Clamps to 10..2000 rows, so 5000 becomes 2000.
        int editorPageSize = Math.max(10, Math.min(2000, cfg.getInt("editor.page-size", 500)));
        // TTL is floored at 60 seconds with no upper bound.
        int editorTtlSeconds = Math.max(60, cfg.getInt("editor.ttl-seconds", 1800));
        boolean editorLocalHttp = cfg.getBoolean("editor.local-http.enabled", false);
        String editorLocalHttpBind = cfg.getString("editor.local-http.bind", "127.0.0.1");
        // The port is clamped to 1024..65535, so 80 becomes 1024 and 70000 becomes 65535.
        int editorLocalHttpPort = Math.max(1024, Math.min(65535,
                cfg.getInt("editor.local-http.port", 8787)));

        // Connect and read timeouts are floored at 1000 ms, the code TTL at 60 seconds and the
        // cooldown at 10 seconds. The security mode string is passed to SmtpConfig.Security.parse
        // as read, with STARTTLS as the default text.
        SmtpConfig smtp = new SmtpConfig(
                cfg.getBoolean("email.enabled", false),
                cfg.getString("email.smtp.host", "smtp.example.com"),
                cfg.getInt("email.smtp.port", 587),
                SmtpConfig.Security.parse(cfg.getString("email.smtp.security", "STARTTLS")),
                cfg.getString("email.smtp.username", ""),
                cfg.getString("email.smtp.password", ""),
                cfg.getString("email.smtp.from-address", "noreply@example.com"),
                cfg.getString("email.smtp.from-name", "JustLogin"),
                Math.max(1000, cfg.getInt("email.smtp.connect-timeout-ms", 5000)),
                Math.max(1000, cfg.getInt("email.smtp.read-timeout-ms", 10000)),
                Math.max(60, cfg.getInt("email.code-ttl-seconds", 600)),
                Math.max(10, cfg.getLong("email.cooldown-seconds", 120)),
                cfg.getString("email.server-name", "Minecraft Server"));

        // Update check + plugin metrics. Legacy flat key wins so existing
        // configs keep their on/off choice; the new updates.check section is the fallback.
        boolean checkUpdates = cfg.contains("update-check")
                ? cfg.getBoolean("update-check", true)
                : cfg.getBoolean("updates.check", true);
        // Unlike update checking, metrics has a single key with no fallback.
        boolean metrics = cfg.getBoolean("metrics", true);

        // CoreSettings takes its arguments positionally, so this order must follow its constructor
        // exactly. The skinsCommand and skinCooldown values are not passed here because they
        // belong on this record.
        CoreSettings core = new CoreSettings(username, minLen, maxLen, rejectUserPw, rejectCommon,
                argonMem, argonIter, argonPar, hashConcurrent, hashQueued,
                byAccIp, byIp, backoff, lockout, sessions, sessionSeconds,
                totpIssuer, totpWindow, autoMojang, mojangCache,
                regIpMax, auditRetention, skinsEnabled, skinsRestoreCracked, skinsCacheSeconds);
        // Uses the canonical constructor directly, so the two skin values read above go in the
        // last two slots instead of the 64 constructor's fixed defaults.
        return new Settings(language, ui, timeout, kickDup, legacy, title, dialogSinglePw, cumulus,
                captchaEnabled, captchaRequireOnRegister, captchaTrigger, captchaLength, captchaExpire,
                core,
                standalonePremium, preventProxy, premiumPasswordFallback, proxyEnabled, proxyMode, sharedSecret,
                requireFwd, dbConfig, smtp, editorWebUrl, editorRelayUrl, editorPageSize,
                editorTtlSeconds, editorLocalHttp, editorLocalHttpBind, editorLocalHttpPort,
                checkUpdates, metrics, skinsCommand, skinCooldown);
    }

    /**
     * Trims and lowercases before matching, so " Velocity " gives VELOCITY and "BungeeCord" gives
     * BUNGEE. A null, empty or unknown value quietly becomes STANDALONE rather than failing the
     * load.
     */
    private static ProxyMode parseProxyMode(String raw) {
        if (raw == null) return ProxyMode.STANDALONE;
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "velocity" -> ProxyMode.VELOCITY;
            case "bungee", "bungeecord" -> ProxyMode.BUNGEE;
            default -> ProxyMode.STANDALONE;
        };
    }
}
