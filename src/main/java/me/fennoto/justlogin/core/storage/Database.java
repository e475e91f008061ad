package me.fennoto.justlogin.core.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the connection pool and a thread pool of the same size. All async work goes through supply.
 */
public final class Database implements AutoCloseable {

    private final DbConfig config;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;

    public Database(DbConfig config) {
        this.config = config;
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("JustLogin-DB");
        hc.setMaximumPoolSize(config.poolSize());

        switch (config.dialect()) {
            case SQLITE -> {
                // busy_timeout makes SQLite wait (up to 10 s) for a write lock instead
                // of failing immediately with SQLITE_BUSY. For file databases WAL lets
                // readers and a single writer proceed in parallel.
                // transaction_mode=IMMEDIATE makes every BEGIN a "BEGIN IMMEDIATE"
                // (write lock acquired upfront), so the busy_timeout applies to the
                // lock acquisition instead of the much harder deferred-lock-upgrade case.
                String params = "?foreign_keys=on&busy_timeout=10000&transaction_mode=IMMEDIATE";
                if (config.sqliteFile() == null) {
                    // Each connection to ":memory:" gets its own empty database, so pin
                    // the pool to a single connection that is never retired.
                    hc.setJdbcUrl("jdbc:sqlite::memory:" + params);
                    hc.setMaximumPoolSize(1);
                    hc.setMaxLifetime(0);
                } else {
                    hc.setJdbcUrl("jdbc:sqlite:" + config.sqliteFile().toAbsolutePath()
                            + params + "&journal_mode=WAL&synchronous=NORMAL");
                }
                hc.setDriverClassName("org.sqlite.JDBC");
            }
            case MARIADB -> {
                hc.setJdbcUrl("jdbc:mariadb://" + config.host() + ":" + config.port() + "/" + config.database()
                        + "?useUnicode=true&characterEncoding=utf8"
                        + (config.sslMode().isBlank() ? "" : "&sslMode=" + config.sslMode()));
                hc.setUsername(config.user());
                hc.setPassword(config.password());
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
            }
        }

        this.dataSource = new HikariDataSource(hc);
        AtomicInteger n = new AtomicInteger();
        // Sized from the pool after the :memory: override gives one worker per connection, so
        // tasks queue here rather than block inside the pool. Daemon threads do not keep the JVM
        // alive.
        this.executor = Executors.newFixedThreadPool(hc.getMaximumPoolSize(), r -> {
            Thread t = new Thread(r, "JustLogin-DB-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public DbConfig.Dialect dialect() {
        return config.dialect();
    }

    /** Run {@code work} on the DB thread pool and return its result asynchronously. */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(work);
            } catch (SQLException e) {
                // SQLException is checked, so it is wrapped; the future completes exceptionally
                // with it as the cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Run {@code work} synchronously on a pooled connection. */
    public <T> T call(SqlFunction<Connection, T> work) throws SQLException {
        // The connection returns to the pool as soon as work returns, so work must not keep it.
        try (Connection c = dataSource.getConnection()) {
            return work.apply(c);
        }
    }

    /** Run {@code work} inside a transaction; commits on success, rolls back on {@link SQLException} or {@link RuntimeException}. */
    public static <T> T transaction(Connection c, SqlFunction<Connection, T> work) throws SQLException {
        // Autocommit is restored in finally so the connection returns to the pool in its previous
        // mode.
        boolean previous = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            T result = work.apply(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException suppressed) {
                // A rollback failure is attached as suppressed, so the original error is the one
                // thrown.
                e.addSuppressed(suppressed);
            }
            throw e;
        } finally {
            c.setAutoCommit(previous);
        }
    }

    @Override
    public void close() {
        // Queued tasks get up to 10 s before interruption. The pool closes last so those tasks
        // still have connections.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        dataSource.close();
    }
}
