package me.fennoto.justlogin.core.importer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import me.fennoto.justlogin.core.crypto.ServerSecrets;
import me.fennoto.justlogin.core.storage.AccountStore;
import me.fennoto.justlogin.core.storage.AuditStore;

import org.jspecify.annotations.Nullable;

/**
 * Cross-plugin migration discovery + dispatch.
 *
 * <p>Scans the sibling plugins directory for any of the legacy authentication plugins
 * in {@link #LEGACY_PLUGIN_NAMES} and produces a list of {@link DetectedSource}
 * descriptors, each one ready to feed into an existing per-plugin importer. The
 * {@link #importAll} entry point walks the discovered list in {@link SourceType#order()}
 * order, writing a single combined skipped-report file the admin can audit afterwards.
 *
 * <p>Discovery is purely filesystem-based — it reads each plugin's {@code config.yml} /
 * {@code config.conf} to learn backend (SQLite vs MySQL), file path or JDBC credentials,
 * and the table name. The actual data extraction is delegated to the per-plugin
 * importers, each of which receives the JDBC coordinates of its source.
 */
public final class MigrationScanner {

    /**
     * Plugin folder names we recognise, including fork and spelling variants
     * ({@code LibrePremium} is handled as {@link SourceType#LIBRELOGIN},
     * {@code OpenLogin} as {@link SourceType#OPENLOGIN}).
     */
    public static final List<String> LEGACY_PLUGIN_NAMES = List.of(
        "AuthMe",
        "FastLogin",
        "LibreLogin",
        "LibrePremium",
        "LoginSecurity",
        "nLogin",
        "OpeNLogin",
        "OpenLogin",
        "LimboAuth",
        "Authy"
    );

    /**
     * Recognised source plugins. Order = preferred import sequence inside {@link #importAll}.
     */
    public enum SourceType {
        /**
         * Lower values import first, and the gaps leave room for new types. displayName, not the
         * constant name, is what the report's SOURCE column shows.
         */
        AUTHME     ("AuthMe",      10),
        LIBRELOGIN ("LibreLogin",  20),
        LOGINSECURITY("LoginSecurity", 30),
        NLOGIN     ("nLogin",      40),
        OPENLOGIN  ("OpeNLogin",   45),
        LIMBOAUTH  ("LimboAuth",   50),
        AUTHY      ("Authy",       60),
        FASTLOGIN  ("FastLogin",  100);   // FastLogin last

        private final String displayName;
        private final int order;

        SourceType(String displayName, int order) {
            this.displayName = displayName;
            this.order = order;
        }

        public String displayName() { return displayName; }
        public int order() { return order; }
    }

    /** Backend the source plugin used. */
    public enum Backend { SQLITE, MYSQL }

    /**
     * One discovered source. {@code jdbcUrl} is the canonical URL fed to the matching
     * importer; for SQLite sources {@code sqliteFile} additionally holds the resolved
     * database file.
     */
    public record DetectedSource(
        SourceType type,
        Backend backend,
        @Nullable Path sqliteFile,
        String jdbcUrl,
        @Nullable String user,
        @Nullable String password,
        String tableName,
        /** Human-readable summary for preview output: "MySQL (host:3306/db, table=name)". */
        String summary
    ) {
        public String displayName() { return type.displayName(); }
        public boolean isSqlite() { return backend == Backend.SQLITE; }
        public boolean isMysql() { return backend == Backend.MYSQL; }

        public static DetectedSource sqlite(SourceType type, Path sqliteFile, String tableName) {
            Path abs = sqliteFile.toAbsolutePath().normalize();
            // The absolute, normalized path keeps the JDBC URL independent of the working
            // directory. The summary shows only the file name.
            String jdbc = "jdbc:sqlite:" + abs;
            return new DetectedSource(type, Backend.SQLITE, abs, jdbc, null, null, tableName,
                "SQLite (" + sqliteFile.getFileName() + ", table=" + tableName + ")");
        }

        public static DetectedSource mysql(SourceType type, String host, int port,
                                            String database, String user, String password,
                                            String tableName) {
            // MySQL-backed sources also get a jdbc:mariadb URL. User and password stay in their
            // own fields and appear in neither the URL nor the summary.
            String jdbc = "jdbc:mariadb://" + host + ":" + port + "/" + database;
            return new DetectedSource(type, Backend.MYSQL, null, jdbc, user, password, tableName,
                "MySQL (" + host + ":" + port + "/" + database + ", table=" + tableName + ")");
        }
    }

    /**
     * Single line item for the skipped-report file: (source, username, reason) only.
     * The source label lets admins see which plugin contributed each line at a glance.
     */
    public record SkippedRecord(SourceType source, String username, String reason) {}

    /**
     * Per-source auto-migration result: flat counters from the per-plugin importer
     * report plus the per-record {@link SkippedRecord} entries for the report file.
     */
    public record SourceResult(
        DetectedSource source,
        int imported,
        int updated,
        int skippedExisting,
        int skippedInvalid,
        List<SkippedRecord> skippedDetails
    ) {}

    /**
     * Combined auto-migration result. Flat {@code total*} counters aggregate across
     * every source; {@code results} keeps the per-source breakdown.
     */
    public record AutoMigrationSummary(
        List<SourceResult> results,
        int totalImported,
        int totalUpdated,
        int totalSkippedExisting,
        int totalSkippedInvalid,
        List<SkippedRecord> skippedDetails,
        boolean dryRun,
        @Nullable Path reportFile
    ) {
        /** Same as {@link #totalImported()}. */
        public int imported() { return totalImported; }
        /** Number of existing JustLogin accounts that were updated. */
        public int updated() { return totalUpdated; }
        public int skippedExisting() { return totalSkippedExisting; }
        public int skippedInvalid() { return totalSkippedInvalid; }
        /**
         * This sum matches the two counters written on the report header line.
         */
        public int totalSkipped() { return totalSkippedExisting + totalSkippedInvalid; }
    }

    private MigrationScanner() {}

    // ——— Discovery ————————————————————————————————————————————————————————

    /**
     * Walks {@code pluginsDir} looking for any of the supported source plugins
     * and returns a list of {@link DetectedSource} instances. Returned list is sorted
     * by {@link SourceType#order()} so callers can iterate in import order.
     */
    public static List<DetectedSource> scan(Path pluginsDir) {
        // A null or missing directory yields an empty list rather than an error.
        if (pluginsDir == null || !Files.isDirectory(pluginsDir)) return List.of();
        List<DetectedSource> detected = new ArrayList<>();

        // Presence checks are case-insensitive so mixed-case folders still resolve;
        // the detectors reuse the same resolved path.
        Path authMeDir = findSubdir(pluginsDir, "AuthMe");
        if (authMeDir != null) {
            DetectedSource src = detectAuthMe(authMeDir);
            if (src != null) detected.add(src);
        }

        Path libreDir = findSubdir(pluginsDir, "LibreLogin");
        // LibrePremium is consulted only when no LibreLogin folder resolves, so at most one source
        // of this type is returned.
        if (libreDir == null) libreDir = findSubdir(pluginsDir, "LibrePremium");
        if (libreDir != null) {
            DetectedSource src = detectLibreLogin(libreDir);
            if (src != null) detected.add(src);
        }

        Path lsDir = findSubdir(pluginsDir, "LoginSecurity");
        if (lsDir != null) {
            DetectedSource src = detectLoginSecurity(lsDir);
            if (src != null) detected.add(src);
        }

        Path nLoginDir = findSubdir(pluginsDir, "nLogin");
        if (nLoginDir != null) {
            DetectedSource src = detectNLogin(nLoginDir);
            if (src != null) detected.add(src);
        }

        Path openLoginDir = findSubdir(pluginsDir, "OpeNLogin");
        if (openLoginDir == null) openLoginDir = findSubdir(pluginsDir, "OpenLogin");
        if (openLoginDir != null) {
            DetectedSource src = detectOpenLogin(openLoginDir);
            if (src != null) detected.add(src);
        }

        Path limboDir = findSubdir(pluginsDir, "LimboAuth");
        if (limboDir != null) {
            DetectedSource src = detectLimboAuth(limboDir);
            if (src != null) detected.add(src);
        }

        Path authyDir = findSubdir(pluginsDir, "Authy");
        if (authyDir != null) {
            DetectedSource src = detectAuthy(authyDir);
            if (src != null) detected.add(src);
        }

        Path fastLoginDir = findSubdir(pluginsDir, "FastLogin");
        if (fastLoginDir != null) {
            DetectedSource src = detectFastLogin(fastLoginDir);
            if (src != null) detected.add(src);
        }

        // Each type is detected at most once. Sorting by order puts FastLogin last, and the
        // returned copy is unmodifiable.
        detected.sort(Comparator.comparingInt(s -> s.type().order()));
        return List.copyOf(detected);
    }

    // ——— Per-source detectors —————————————————————————————————————————————

    private static @Nullable DetectedSource detectAuthMe(Path dir) {
        Map<String, String> kv = parseConfigKeys(dir.resolve("config.yml"));
        String backend = firstValue(kv, "backend", "datasource.backend");
        String table = sanitizeTable(firstValue(kv, "mysqltablename", "datasource.mysqltablename"), "authme");
        String database = firstValue(kv, "mysqldatabase", "datasource.mysqldatabase");
        if (isMysqlBackend(backend)) {
            HostPort hp = HostPort.parse(firstValue(kv, "mysqlhost", "datasource.mysqlhost"),
                                         firstValue(kv, "mysqlport", "datasource.mysqlport"), 3306);
            String dbName = defaultIfBlank(database, "authme");
            String user = defaultIfBlank(firstValue(kv, "mysqlusername", "datasource.mysqlusername"), "root");
            String pass = defaultIfNull(firstValue(kv, "mysqlpassword", "datasource.mysqlpassword"), "");
            return DetectedSource.mysql(SourceType.AUTHME, hp.host(), hp.port(), dbName, user, pass, table);
        }
        // Default: SQLite at <pluginDir>/<database|authme>.db
        Path dbFile = findSqliteFile(dir, database != null && !database.isBlank()
            ? database + ".db" : "authme.db", "authme.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.AUTHME, dbFile, table);
    }

    private static @Nullable DetectedSource detectFastLogin(Path dir) {
        Map<String, String> kv = parseConfigKeys(dir.resolve("config.yml"));
        String driver = firstValue(kv, "driver", "backend", "type");
        String table = sanitizeTable(firstValue(kv, "table", "tablename"), "premium");
        if (isMysqlBackend(driver)) {
            HostPort hp = HostPort.parse(firstValue(kv, "host", "mysqlhost"),
                                         firstValue(kv, "port", "mysqlport"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "database", "mysqldatabase"), "fastlogin");
            String user = defaultIfBlank(firstValue(kv, "username", "user"), "root");
            String pass = defaultIfNull(firstValue(kv, "password"), "");
            return DetectedSource.mysql(SourceType.FASTLOGIN, hp.host(), hp.port(), dbName, user, pass, table);
        }
        String customDb = firstValue(kv, "database");
        // A "database" value is used as a file name only when it ends in ".db". Otherwise
        // FastLogin.db and fastlogin.db are tried.
        Path dbFile = findSqliteFile(dir,
            customDb != null && customDb.endsWith(".db") ? customDb : "FastLogin.db",
            "FastLogin.db", "fastlogin.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.FASTLOGIN, dbFile, table);
    }

    private static @Nullable DetectedSource detectLibreLogin(Path dir) {
        // Prefer config.conf (HOCON-ish), fall back to config.yml.
        Path conf = Files.isRegularFile(dir.resolve("config.conf"))
            ? dir.resolve("config.conf") : dir.resolve("config.yml");
        Map<String, String> kv = parseConfigKeys(conf);
        String type = firstValue(kv, "database.type", "type", "driver");
        String table = sanitizeTable(firstValue(kv, "table", "tablename"), "librepremium_data");
        if (isMysqlBackend(type)) {
            HostPort hp = HostPort.parse(firstValue(kv, "database.properties.mysql.host", "mysql.host", "host"),
                                         firstValue(kv, "database.properties.mysql.port", "mysql.port", "port"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "database.properties.mysql.database", "mysql.database", "database"), "librelogin");
            String user = defaultIfBlank(firstValue(kv, "database.properties.mysql.user", "mysql.user", "user", "username"), "root");
            String pass = defaultIfNull(firstValue(kv, "database.properties.mysql.password", "mysql.password", "password"), "");
            return DetectedSource.mysql(SourceType.LIBRELOGIN, hp.host(), hp.port(), dbName, user, pass, table);
        }
        // The configured path is tried before the default names. The leaf "path" fallback matches
        // the first key named "path" anywhere in the file.
        String sqlitePath = firstValue(kv, "database.properties.sqlite.path", "sqlite.path", "path");
        Path dbFile = findSqliteFile(dir,
            sqlitePath != null ? sqlitePath : "user-data.db",
            "user-data.db", "database.db", "librelogin.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.LIBRELOGIN, dbFile, table);
    }

    private static @Nullable DetectedSource detectLoginSecurity(Path dir) {
        Map<String, String> kv = new LinkedHashMap<>();
        kv.putAll(parseConfigKeys(dir.resolve("config.yml")));
        // database.yml is merged after config.yml, so a key present in both takes database.yml's
        // value.
        kv.putAll(parseConfigKeys(dir.resolve("database.yml")));
        String type = firstValue(kv, "database.type", "type", "backend");
        String mysqlEnabled = firstValue(kv, "mysql.enabled", "database.mysql.enabled");
        String table = sanitizeTable(firstValue(kv, "table", "tablename"), "ls_players");
        // MySQL is chosen either by a type naming MySQL or MariaDB, or by a case-insensitive
        // "true" in mysql.enabled.
        if (isMysqlBackend(type) || "true".equalsIgnoreCase(mysqlEnabled)) {
            HostPort hp = HostPort.parse(firstValue(kv, "mysql.host", "database.host", "host"),
                                         firstValue(kv, "mysql.port", "database.port", "port"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "mysql.database", "database.database", "database"), "loginsecurity");
            String user = defaultIfBlank(firstValue(kv, "mysql.username", "database.username", "username", "user"), "root");
            String pass = defaultIfNull(firstValue(kv, "mysql.password", "database.password", "password"), "");
            return DetectedSource.mysql(SourceType.LOGINSECURITY, hp.host(), hp.port(), dbName, user, pass, table);
        }
        Path dbFile = findSqliteFile(dir, "LoginSecurity.db", "loginsecurity.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.LOGINSECURITY, dbFile, table);
    }

    private static @Nullable DetectedSource detectNLogin(Path dir) {
        Map<String, String> kv = parseConfigKeys(dir.resolve("config.yml"));
        String type = firstValue(kv, "database.type", "type", "backend");
        String table = sanitizeTable(firstValue(kv, "database.table", "table", "tablename"), "nlogin");
        if (isMysqlBackend(type)) {
            HostPort hp = HostPort.parse(firstValue(kv, "database.hostname", "database.host", "hostname", "host"),
                                         firstValue(kv, "database.port", "port"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "database.database", "database"), "nlogin");
            String user = defaultIfBlank(firstValue(kv, "database.username", "database.user", "username", "user"), "root");
            String pass = defaultIfNull(firstValue(kv, "database.password", "password"), "");
            return DetectedSource.mysql(SourceType.NLOGIN, hp.host(), hp.port(), dbName, user, pass, table);
        }
        // Several possible database filenames — try them all.
        Path dbFile = findSqliteFile(dir, "nlogin.db", "database/accounts.db", "accounts.db", "database.db", "ai_accounts.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.NLOGIN, dbFile, table);
    }

    private static @Nullable DetectedSource detectOpenLogin(Path dir) {
        // OpeNLogin / OpenLogin — SQLite-only.
        Path dbFile = findSqliteFile(dir, "accounts.db", "database/accounts.db", "openlogin.db", "database.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.OPENLOGIN, dbFile, "openlogin");
    }

    private static @Nullable DetectedSource detectLimboAuth(Path dir) {
        Map<String, String> kv = parseConfigKeys(dir.resolve("config.yml"));
        String storageType = firstValue(kv, "database.storage-type", "database.storage_type", "storage-type", "storage_type", "database.type");
        String table = sanitizeTable(firstValue(kv, "database.table", "table"), "AUTH");
        if (isMysqlBackend(storageType)) {
            HostPort hp = HostPort.parse(firstValue(kv, "database.hostname", "database.host", "hostname", "host"),
                                         firstValue(kv, "database.port", "port"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "database.database", "database"), "limboauth");
            String user = defaultIfBlank(firstValue(kv, "database.user", "database.username", "user", "username"), "root");
            String pass = defaultIfNull(firstValue(kv, "database.password", "password"), "");
            return DetectedSource.mysql(SourceType.LIMBOAUTH, hp.host(), hp.port(), dbName, user, pass, table);
        }
        Path dbFile = findSqliteFile(dir, "limboauth.db", "database.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.LIMBOAUTH, dbFile, table);
    }

    private static @Nullable DetectedSource detectAuthy(Path dir) {
        Map<String, String> kv = parseConfigKeys(dir.resolve("config.yml"));
        String type = firstValue(kv, "database.type", "type");
        String table = sanitizeTable(firstValue(kv, "database.table", "table"), "players");
        if (isMysqlBackend(type)) {
            HostPort hp = HostPort.parse(firstValue(kv, "database.credentials.host", "credentials.host", "host"),
                                         firstValue(kv, "database.credentials.port", "credentials.port", "port"), 3306);
            String dbName = defaultIfBlank(firstValue(kv, "database.credentials.database", "credentials.database", "database"), "authy");
            String user = defaultIfBlank(firstValue(kv, "database.credentials.user", "credentials.user", "user"), "root");
            String pass = defaultIfNull(firstValue(kv, "database.credentials.password", "credentials.password", "password"), "");
            return DetectedSource.mysql(SourceType.AUTHY, hp.host(), hp.port(), dbName, user, pass, table);
        }
        Path dbFile = findSqliteFile(dir, "data.db", "authy.db", "playerdata.db");
        if (dbFile == null) return null;
        return DetectedSource.sqlite(SourceType.AUTHY, dbFile, table);
    }

    // ——— Import dispatch ——————————————————————————————————————————————————

    /**
     * Runs a single auto-migration importer for {@code src} and returns the
     * resulting {@link SourceResult}. Synchronous — called from inside
     * {@link #importAll}'s {@link CompletableFuture}; a failing importer propagates
     * its exception.
     */
    private static SourceResult runSourceBlocking(DetectedSource src,
                                                   AccountStore accounts,
                                                   AuditStore audit,
                                                   ServerSecrets secrets,
                                                   String actor,
                                                   boolean dryRun,
                                                   long now) {
        // DriverManager does not find drivers in the plug-in's own class loader; loading the
        // source's driver class there registers it before the importer connects.
        try {
            Class.forName(src.isSqlite() ? "org.sqlite.JDBC" : "org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No JDBC driver for " + src.summary(), e);
        }
        // Each case blocks on join() inside the importAll worker. A failing importer surfaces as a
        // CompletionException and ends the whole run. Every case except FASTLOGIN reports 0
        // updated.
        return switch (src.type()) {
            case AUTHME -> {
                AuthMeImporter.ImportReport rep = AuthMeImporter.importFromJdbc(
                    src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                    accounts, audit, secrets, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(SourceType.AUTHME, e.username(), e.reason()))
                    .toList();
                yield new SourceResult(src, rep.imported(), 0,
                    rep.skippedExisting(), rep.skippedInvalid(), skipped);
            }
            case LIBRELOGIN -> {
                me.fennoto.justlogin.core.importer.LibreLoginImporter.ImportReport rep =
                    me.fennoto.justlogin.core.importer.LibreLoginImporter.importFromJdbc(
                        src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                        accounts, audit, secrets, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(SourceType.LIBRELOGIN, e.username(), e.reason()))
                    .toList();
                yield new SourceResult(src, rep.imported(), 0,
                    rep.skippedExisting(), rep.skippedInvalid(), skipped);
            }
            case LOGINSECURITY -> {
                me.fennoto.justlogin.core.importer.LoginSecurityImporter.ImportReport rep =
                    me.fennoto.justlogin.core.importer.LoginSecurityImporter.importFromJdbc(
                        src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                        accounts, audit, secrets, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(SourceType.LOGINSECURITY, e.username(), e.reason()))
                    .toList();
                yield new SourceResult(src, rep.imported(), 0,
                    rep.skippedExisting(), rep.skippedInvalid(), skipped);
            }
            // OpeNLogin data goes through the nLogin importer. Skipped lines are tagged with
            // src.type() so the report names the plugin actually scanned.
            case NLOGIN, OPENLOGIN -> {
                me.fennoto.justlogin.core.importer.NLoginImporter.ImportReport rep =
                    me.fennoto.justlogin.core.importer.NLoginImporter.importFromJdbc(
                        src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                        accounts, audit, secrets, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(src.type(), e.username(), e.reason()))
                    .toList();
                yield new SourceResult(src, rep.imported(), 0,
                    rep.skippedExisting(), rep.skippedInvalid(), skipped);
            }
            // LimboAuth and Authy share one importer and differ only in the coordinates and table
            // passed in.
            case LIMBOAUTH, AUTHY -> {
                me.fennoto.justlogin.core.importer.LimboAuthImporter.ImportReport rep =
                    me.fennoto.justlogin.core.importer.LimboAuthImporter.importFromJdbc(
                        src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                        accounts, audit, secrets, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(src.type(), e.username(), e.reason()))
                    .toList();
                yield new SourceResult(src, rep.imported(), 0,
                    rep.skippedExisting(), rep.skippedInvalid(), skipped);
            }
            case FASTLOGIN -> {
                // This importer receives no ServerSecrets.
                FastLoginImporter.ImportReport rep = FastLoginImporter.importFromJdbc(
                    src.jdbcUrl(), src.user(), src.password(), src.tableName(),
                    accounts, audit, actor, dryRun, now).join();
                List<SkippedRecord> skipped = rep.skippedDetails().stream()
                    .map(e -> new SkippedRecord(SourceType.FASTLOGIN, e.username(), e.reason()))
                    .toList();
                // FastLogin has no separate already-existing count, so skippedExisting is 0 and
                // all its skips are counted as invalid.
                yield new SourceResult(src, rep.importedNew(), rep.updatedExisting(),
                    0, rep.skipped(), skipped);
            }
        };
    }

    /**
     * Imports a single detected source. Convenience wrapper around {@link #importAll}.
     */
    public static CompletableFuture<AutoMigrationSummary> importSingle(
            DetectedSource source,
            AccountStore accounts, AuditStore audit, ServerSecrets secrets,
            String actor, boolean dryRun,
            @Nullable Path reportDir, long now) {
        return importAll(List.of(source), accounts, audit, secrets, actor, dryRun, reportDir, now);
    }

    /**
     * Imports every detected source in sequence, accumulating totals + a combined
     * skipped-report file.
     *
     * @param sources  non-null, in any order — sorted by {@link SourceType#order()}
     * @param reportDir directory to write the combined {@code import-report-<now>.txt}
     *                  (null = skip file write)
     * @param actor    audit log actor name
     * @param dryRun   passed through to the per-source importers
     */
    public static CompletableFuture<AutoMigrationSummary> importAll(
            List<DetectedSource> sources,
            AccountStore accounts, AuditStore audit, ServerSecrets secrets,
            String actor, boolean dryRun,
            @Nullable Path reportDir, long now) {

        // Sort once up-front so the summary preserves import order.
        List<DetectedSource> ordered = new ArrayList<>(sources);
        // The list is copied before sorting, so the caller's list is left untouched and may be
        // immutable. List.sort is stable, so two sources of the same type keep their relative
        // order.
        ordered.sort(Comparator.comparingInt(s -> s.type().order()));

        // Without an executor this runs on the common ForkJoinPool and blocks that thread for the
        // whole migration.
        return CompletableFuture.supplyAsync(() -> {
            List<SourceResult> results = new ArrayList<>();
            List<SkippedRecord> allSkipped = new ArrayList<>();
            int totalImported = 0;
            int totalUpdated = 0;
            int totalSkippedExisting = 0;
            int totalSkippedInvalid = 0;

            // A source that throws aborts the loop. Later sources are not run, no report is
            // written, and the future completes exceptionally without a summary.
            for (DetectedSource src : ordered) {
                SourceResult res = runSourceBlocking(src, accounts, audit, secrets, actor, dryRun, now);
                results.add(res);
                totalImported += res.imported();
                totalUpdated += res.updated();
                totalSkippedExisting += res.skippedExisting();
                totalSkippedInvalid += res.skippedInvalid();
                allSkipped.addAll(res.skippedDetails());
            }

            // Write the combined skipped-report file only when something was skipped
            // and a report directory was given.
            Path reportFile = null;
            // The report is written on dry runs too. With nothing skipped, reportFile stays null
            // even when reportDir is given.
            if (!allSkipped.isEmpty() && reportDir != null) {
                // A write failure becomes a RuntimeException, failing the future even though every
                // import already ran.
                reportFile = writeSkippedReport(reportDir, now, actor, dryRun,
                    totalImported, totalUpdated, totalSkippedExisting, totalSkippedInvalid,
                    allSkipped);
            }

            return new AutoMigrationSummary(
                List.copyOf(results),
                totalImported, totalUpdated, totalSkippedExisting, totalSkippedInvalid,
                List.copyOf(allSkipped),
                dryRun, reportFile);
        });
    }

    /**
     * Writes the combined skipped-report (header with totals, then one
     * source/username/reason line per skipped record).
     */
    private static @Nullable Path writeSkippedReport(
            Path reportDir, long now, String actor, boolean dryRun,
            int totalImported, int totalUpdated,
            int totalSkippedExisting, int totalSkippedInvalid,
            List<SkippedRecord> skipped) {
        try {
            Files.createDirectories(reportDir);
            // The name uses the epoch-millisecond now, so two runs with the same now write the
            // same file. Files.writeString truncates an existing one by default.
            Path file = reportDir.resolve("import-report-" + now + ".txt");
            StringBuilder sb = new StringBuilder();
            sb.append("# JustLogin Migration Report\n");
            // Instant prints ISO-8601 in UTC, followed by the raw milliseconds for exact matching.
            sb.append("timestamp: ").append(Instant.ofEpochMilli(now)).append(" (").append(now).append(")\n");
            sb.append("actor: ").append(actor).append('\n');
            sb.append("dryRun: ").append(dryRun).append('\n');
            sb.append("imported: ").append(totalImported)
              .append(", updated: ").append(totalUpdated)
              .append(", skippedExisting: ").append(totalSkippedExisting)
              .append(", skippedInvalid: ").append(totalSkippedInvalid)
              .append("\n\n");
            sb.append("SOURCE\tUSERNAME\tREASON\n");
            for (SkippedRecord r : skipped) {
                sb.append(r.source().displayName()).append('\t')
                  .append(r.username()).append('\t')
                  .append(r.reason()).append('\n');
            }
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Failed to write migration report: " + e.getMessage(), e);
        }
    }

    // ——— Filesystem + config.yml helpers ————————————————————————————————————

    /** Returns a matching subdir of {@code parent}, tolerating case differences. */
    private static @Nullable Path findSubdir(Path parent, String expectedName) {
        Path direct = parent.resolve(expectedName);
        if (Files.isDirectory(direct)) return direct;
        // Case-insensitive fallback ("Authme" vs "AuthMe"). Walk the siblings without recursion.
        try (Stream<Path> children = Files.list(parent)) {
            // When several siblings differ only in case, the first one returned by Files.list
            // wins, and that order is not specified.
            return children
                .filter(Files::isDirectory)
                .filter(p -> p.getFileName().toString().equalsIgnoreCase(expectedName))
                .findFirst()
                .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Locates the first existing SQLite file from a list of filename candidates. Tries
     * each candidate first (fast path), then falls back to a case-insensitive sweep of
     * {@code dir} so renamed / capitalised DB files still resolve.
     */
    private static @Nullable Path findSqliteFile(Path dir, String... candidates) {
        // Pass 1 — exact match (the common case). Strips any {@code {pluginDir}/} prefix
        // so the search target sits relative to the plugin dir.
        for (String name : candidates) {
            if (name == null || name.isBlank()) continue;
            // A candidate may contain a subdirectory and is resolved against dir. An absolute
            // candidate resolves to itself under Path.resolve.
            String cleaned = name.replace("{pluginDir}/", "").replace("{pluginDir}\\", "").strip();
            Path candidate = dir.resolve(cleaned);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        // Pass 2 — case-insensitive sweep. Slower but defends against capitalisation drift.
        try (Stream<Path> children = Files.list(dir)) {
            // Pass 2 lists only the top level of dir and compares bare file names. Candidates with
            // a subdirectory, such as "database/accounts.db", can therefore only match in pass 1.
            // Candidate order still decides the winner, and an I/O error here yields null.
            List<Path> files = children.filter(Files::isRegularFile).toList();
            for (String name : candidates) {
                if (name == null || name.isBlank()) continue;
                for (Path p : files) {
                    if (p.getFileName().toString().equalsIgnoreCase(name)) return p;
                }
            }
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Tolerant YAML/HOCON-ish key=value extractor. Returns a map with BOTH the short
     * leaf key AND the dotted path key, lowercased. Tracks indentation and braces so a
     * key inside a {@code mysql:} block can be disambiguated via the compound form
     * ({@code "mysql.host"}) when needed.
     */
    static Map<String, String> parseConfigKeys(Path configFile) {
        Map<String, String> out = new LinkedHashMap<>();
        if (configFile == null || !Files.isRegularFile(configFile)) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(configFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return out;
        }
        // Stack of sections with their indent and whether they are brace-anchored.
        // Brace-anchored sections are NOT closed by an indent decrease — they live until
        // a matching `}` is seen, so nested `database { mysql { … } }` style configs
        // resolve. Indent-anchored sections (YAML style) pop on indent ≤ top.
        List<SectionIndent> stack = new ArrayList<>();
        for (String rawLine : lines) {
            String strippedComment = stripComment(rawLine);
            String trimmed = strippedComment.strip();
            if (trimmed.isEmpty() || trimmed.equals("{") || trimmed.equals("}")) {
                // A lone closing brace pops whatever entry is on top, brace-scoped or not.
                if (trimmed.equals("}") && !stack.isEmpty()) stack.removeLast();
                continue;
            }
            int indent = countLeadingSpaces(strippedComment);
            // Pop sections we've indent'd back out of — but never across a `{`-anchored
            // entry, those close on `}` only.
            while (!stack.isEmpty() && !stack.getLast().braceScoped
                    && indent <= stack.getLast().indent) {
                stack.removeLast();
            }
            // Section opener: `name {`, `name: {` or `name = {`.
            if (trimmed.endsWith("{")) {
                String secName = trimmed.substring(0, trimmed.length() - 1).strip();
                if (secName.endsWith(":") || secName.endsWith("=")) {
                    secName = secName.substring(0, secName.length() - 1).strip();
                }
                secName = unquote(secName).toLowerCase(Locale.ROOT);
                if (!secName.isEmpty()) {
                    stack.add(new SectionIndent(secName, indent, true));
                }
                continue;
            }
            int sepIdx = findSeparator(trimmed);
            // -1 means there is no separator and 0 means the line starts with one. Both leave no
            // key, so lines such as bare list items are ignored.
            if (sepIdx <= 0) continue;
            String key = unquote(trimmed.substring(0, sepIdx).strip()).toLowerCase(Locale.ROOT);
            String valPart = trimmed.substring(sepIdx + 1).strip();
            // YAML sections open with `name:` and EOL. If the value is an opening brace,
            // treat the key as a brace-anchored section.
            if (valPart.isEmpty() || valPart.equals("{")) {
                stack.add(new SectionIndent(key, indent, valPart.equals("{")));
                continue;
            }
            String value = unquote(valPart);
            // The bare leaf key keeps its first occurrence, while the dotted forms below are
            // overwritten by later lines. With "mysql:\n  host: a" followed by "redis:\n  host:
            // b", "host" stays "a", "mysql.host" is "a" and "redis.host" is "b".
            out.putIfAbsent(key, value);
            if (!stack.isEmpty()) {
                StringBuilder path = new StringBuilder();
                for (SectionIndent s : stack) path.append(s.name).append('.');
                path.append(key);
                out.put(path.toString(), value);
                // Also store under a "closest two" alias so callers can do
                // "mysql.host" without having to know the full nesting depth.
                out.put(stack.getLast().name + "." + key, value);
            }
        }
        return out;
    }

    private record SectionIndent(String name, int indent, boolean braceScoped) {}

    private static int findSeparator(String s) {
        // The earlier of ':' and '=' splits key from value. "url: jdbc:sqlite:x.db" keeps its
        // later colons in the value, and "password=a:b" gives key "password" and value "a:b".
        int colon = s.indexOf(':');
        int eq = s.indexOf('=');
        if (colon > 0 && eq > 0) return Math.min(colon, eq);
        return colon > 0 ? colon : eq;
    }

    private static int countLeadingSpaces(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A tab counts as two columns, so one tab and two spaces compare as the same indent.
            if (c == ' ') count++;
            else if (c == '\t') count += 2;
            else break;
        }
        return count;
    }

    /** Strip a trailing {@code #...} or {@code //...} comment that isn't inside quotes. */
    private static String stripComment(String line) {
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote state flips on every quote character, with no escape handling. A '#' after an
            // odd number of quotes is therefore kept as part of the line.
            if (c == '\'' && !inDouble) { inSingle = !inSingle; continue; }
            if (c == '"' && !inSingle) { inDouble = !inDouble; continue; }
            if (inSingle || inDouble) continue;
            // As in YAML, '#' starts a comment only at the line's start or after whitespace, so
            // an unquoted value such as "pa#ss" is kept whole.
            if (c == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) return line.substring(0, i);
            // Any unquoted "//" ends the line, including one inside a value. Only the part before
            // it is kept unless the value is quoted.
            if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String s) {
        String t = s.strip();
        if (t.length() >= 2 && ((t.startsWith("'") && t.endsWith("'"))
                                 || (t.startsWith("\"") && t.endsWith("\"")))) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }

    private static @Nullable String firstValue(Map<String, String> kv, String... keys) {
        for (String k : keys) {
            // Keys are tried in the given order, and the first present one wins even when its
            // value is blank. Lookups are lowercased to match the parser's lowercased keys.
            String v = kv.get(k.toLowerCase(Locale.ROOT));
            if (v != null) return v;
        }
        return null;
    }

    private static boolean isMysqlBackend(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return false;
        String lower = raw.toLowerCase(Locale.ROOT);
        // This is a substring match, so "MySQL", "MYSQL8" and "mariadb" all count. Null, blank and
        // every other value, including "h2" or a typo, fall through to the SQLite branch of each
        // detector.
        return lower.contains("mysql") || lower.contains("mariadb");
    }

    private static String sanitizeTable(@Nullable String raw, String fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        // Surrounding whitespace is stripped before the check, so " users " passes as "users".
        // "auth.data" fails the pattern and becomes the plugin default, e.g. "authme".
        String trimmed = raw.strip();
        // Extremely conservative: only allow [A-Za-z0-9_] up to 64 chars. Anything else
        // quietly falls back to the default table name.
        return (trimmed.matches("^[a-zA-Z0-9_]{1,64}$")) ? trimmed : fallback;
    }

    private static String defaultIfBlank(@Nullable String val, String fallback) {
        return (val == null || val.isBlank()) ? fallback : val.strip();
    }

    private static String defaultIfNull(@Nullable String val, String fallback) {
        // The value is returned untouched, so quoted leading or trailing whitespace in a password
        // survives. Compare defaultIfBlank, which strips.
        return (val == null) ? fallback : val;
    }

    /** Parses a port string; blank, non-numeric or out-of-range values yield {@code fallback}. */
    private static int parsePort(@Nullable String raw, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            int p = Integer.parseInt(raw.strip());
            // Only 1 to 65535 is accepted. "0", "-1" and "70000" all fall back.
            return (p >= 1 && p <= 65535) ? p : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private record HostPort(String host, int port) {
        /**
         * Parses a config-yml {@code host} value that may itself be {@code host:port}.
         * When the host string contains a single-colon port suffix, it is split off and
         * takes precedence over {@code rawPort}; otherwise {@code rawPort} (or
         * {@code defaultPort}) is used. A blank host becomes {@code 127.0.0.1}.
         */
        static HostPort parse(@Nullable String rawHost, @Nullable String rawPort, int defaultPort) {
            int port = parsePort(rawPort, defaultPort);
            // A missing or blank host falls back to the loopback address, still with the port from
            // rawPort.
            if (rawHost == null || rawHost.isBlank()) return new HostPort("127.0.0.1", port);
            String h = rawHost.strip();
            int colon = h.lastIndexOf(':');
            // This splits only when there is exactly one colon that is neither the first nor the
            // last character. "db.local:3307" gives host "db.local" and port 3307. "::1" and
            // "host:" are kept whole, with the separately derived port.
            if (colon > 0 && colon < h.length() - 1 && h.indexOf(':') == colon) {
                // Single colon → host:port form. (Multi-colon = IPv6, left untouched.)
                String hostPart = h.substring(0, colon).strip();
                // The embedded port wins over rawPort. If it is non-numeric or out of range, the
                // port already derived from rawPort or defaultPort is used: "db:abc" with rawPort
                // "3310" gives 3310.
                int parsedPort = parsePort(h.substring(colon + 1), port);
                return new HostPort(hostPart.isEmpty() ? "127.0.0.1" : hostPart, parsedPort);
            }
            return new HostPort(h, port);
        }
    }
}
