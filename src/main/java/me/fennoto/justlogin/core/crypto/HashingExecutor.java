package me.fennoto.justlogin.core.crypto;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Runs password hashing on a fixed number of threads with a bounded queue. Each non-null key
 * (an IP hash) holds at most one seat, so one address cannot fill the queue. When the queue is
 * full or the key's seat is taken, the returned future fails with {@link HashingBusyException};
 * submitForKey itself never throws.
 */
public final class HashingExecutor implements AutoCloseable {

    /** Saturation signal; callers find it anywhere in a failure's cause chain. */
    public static final class HashingBusyException extends RuntimeException {
        public HashingBusyException(String message) {
            super(message);
        }
    }

    private final ThreadPoolExecutor pool;
    private final Set<String> seatedKeys = ConcurrentHashMap.newKeySet();

    public HashingExecutor(int maxConcurrent, int maxQueued) {
        AtomicInteger n = new AtomicInteger();
        this.pool = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(maxQueued), r -> {
                    Thread t = new Thread(r, "JustLogin-Hash-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    /** A null key (admin path) takes no seat and is limited only by the queue. */
    public <T> CompletableFuture<T> submitForKey(@Nullable String key, Supplier<T> job) {
        if (key != null && !seatedKeys.add(key)) {
            return CompletableFuture.failedFuture(new HashingBusyException("A hash for this key is already running"));
        }
        try {
            // The seat is freed before any stage the caller chains on the returned future.
            return CompletableFuture.supplyAsync(job, pool).whenComplete((r, ex) -> {
                if (key != null) seatedKeys.remove(key);
            });
        } catch (RejectedExecutionException e) {
            if (key != null) seatedKeys.remove(key);
            return CompletableFuture.failedFuture(new HashingBusyException("Hashing queue is full"));
        }
    }

    /** Lets queued jobs finish for up to 5 s, then stops the threads. */
    @Override
    public void close() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
