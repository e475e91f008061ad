// Host stand-in: the main thread (20 ticks a second) and the async pool behind every scheduler of the stand-in server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jspecify.annotations.Nullable;

public final class Scheduling {
    static final long TICK_NANOS = 50_000_000L;
    private static final Logger LOGGER = LogManager.getLogger("Scheduler");

    private final Thread mainThread;
    private final LinkedBlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> timed = new PriorityQueue<>();
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(named("Async Task Pool"));
    private final ScheduledExecutorService asyncTimer = Executors.newSingleThreadScheduledExecutor(named("Async Timer"));
    private volatile boolean running = true;
    private volatile long currentTick;

    private final BukkitScheduler bukkit = new Bukkit();
    private final GlobalRegionScheduler global = new Global();
    private final AsyncScheduler async = new Async();

    Scheduling() {
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    private static ThreadFactory named(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + " - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public BukkitScheduler bukkit() {
        return bukkit;
    }

    public GlobalRegionScheduler global() {
        return global;
    }

    public AsyncScheduler async() {
        return async;
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public long currentTick() {
        return currentTick;
    }

    // ---- the main thread ----

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                currentTick++;
                runDue();
                next += TICK_NANOS;
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
                continue;
            }
            try {
                Runnable r = immediate.poll(wait, TimeUnit.NANOSECONDS);
                if (r != null) safely(r, "a main-thread job");
            } catch (InterruptedException e) {
                if (!running) break;
            }
        }
        Runnable r;
        while ((r = immediate.poll()) != null) safely(r, "a main-thread job");
    }

    private void runDue() {
        List<Task> due = new ArrayList<>();
        synchronized (timed) {
            while (!timed.isEmpty() && timed.peek().dueTick <= currentTick) due.add(timed.poll());
        }
        for (Task t : due) t.runSync();
    }

    private static void safely(Runnable r, String what) {
        try {
            r.run();
        } catch (Throwable e) {
            LOGGER.error("Error running " + what, e);
        }
    }

    /** Runs {@code r} on the main thread as soon as it is free (not waiting for a tick). */
    public void execute(Runnable r) {
        immediate.add(r);
    }

    /** Runs {@code job} on the main thread and waits for it; runs it directly when already there. */
    public <T> T call(Callable<T> job) {
        if (isMainThread()) {
            try {
                return job.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        execute(() -> {
            try {
                f.complete(job.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return join(f);
    }

    public void run(Runnable job) {
        call(() -> {
            job.run();
            return null;
        });
    }

    /** Runs {@code job} on an async pool thread and waits for it. */
    public void runAsyncAndWait(Runnable job) {
        join(CompletableFuture.runAsync(job, asyncPool));
    }

    public ExecutorService asyncPool() {
        return asyncPool;
    }

    private static <T> T join(CompletableFuture<T> f) {
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : live) {
            if (t.plugin == plugin) t.cancel();
        }
    }

    /** The entity is gone: its tasks stop and their retired callbacks run (on this, the main, thread). */
    void retire(StandinPlayer entity) {
        for (Task t : live) {
            if (t.entity == entity && !t.cancelled) {
                t.cancel();
                if (t.retired != null) safely(t.retired, "the retired callback of task #" + t.id);
            }
        }
    }

    void stop() {
        running = false;
        mainThread.interrupt();
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Task t : live) t.cancel();
        asyncTimer.shutdownNow();
        asyncPool.shutdownNow();
    }

    // ---- tasks ----

    /** A sync task: runs on the main thread at its tick. {@code entity} set: retires with the entity. */
    Task sync(Plugin plugin, Consumer<ScheduledTask> body, long delayTicks, long periodTicks,
            @Nullable StandinPlayer entity, @Nullable Runnable retired) {
        Task t = new Task(plugin, body, true, Math.max(0, periodTicks), entity, retired);
        // Delays below one tick are raised to one and negative periods become zero rather than
        // being rejected, whereas Paper's global and entity schedulers throw
        // IllegalArgumentException for a delay of zero or less.
        t.dueTick = currentTick + Math.max(1, delayTicks);
        live.add(t);
        synchronized (timed) {
            timed.add(t);
        }
        return t;
    }

    Task async(Plugin plugin, Consumer<ScheduledTask> body, long delayMillis, long periodMillis) {
        Task t = new Task(plugin, body, false, Math.max(0, periodMillis), null, null);
        live.add(t);
        t.scheduleAsync(Math.max(0, delayMillis));
        return t;
    }

    final class Task implements ScheduledTask, BukkitTask, Comparable<Task> {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final boolean sync;
        final long period;
        final @Nullable StandinPlayer entity;
        final @Nullable Runnable retired;
        volatile boolean cancelled;
        long dueTick;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean sync, long period,
                @Nullable StandinPlayer entity, @Nullable Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.entity = entity;
            this.retired = retired;
        }

        void runSync() {
            if (cancelled) return;
            if (entity != null && !entity.isValid()) {
                live.remove(this);
                cancelled = true;
                if (retired != null) safely(retired, "the retired callback of task #" + id);
                return;
            }
            runBody();
            if (period > 0 && !cancelled) {
                dueTick = currentTick + period;
                synchronized (timed) {
                    timed.add(this);
                }
            } else {
                live.remove(this);
            }
        }

        void scheduleAsync(long delayMillis) {
            if (cancelled || !running) return;
            asyncTimer.schedule(() -> asyncPool.execute(() -> {
                if (cancelled) return;
                runBody();
                if (period > 0) {
                    scheduleAsync(period);
                } else {
                    live.remove(this);
                }
            }), delayMillis, TimeUnit.MILLISECONDS);
        }

        private void runBody() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                LOGGER.error("Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        }

        @Override
        public int compareTo(Task o) {
            return dueTick != o.dueTick ? Long.compare(dueTick, o.dueTick) : Integer.compare(id, o.id);
        }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(this);
            if (sync) {
                synchronized (timed) {
                    timed.remove(this);
                }
            }
        }
    }


    private static Consumer<ScheduledTask> of(Runnable r) {
        return t -> r.run();
    }

    // ---- the scheduler views ----

    private final class Bukkit implements BukkitScheduler {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            // No check that the plug-in is enabled; CraftBukkit's scheduler throws
            // IllegalPluginAccessException when a disabled plug-in registers a task, while here
            // the task is scheduled anyway.
            return sync(plugin, of(task), 1, 0, null, null);
        }
    }

    private final class Global implements GlobalRegionScheduler {
        @Override
        public void execute(Plugin plugin, Runnable run) {
            sync(plugin, of(run), 1, 0, null, null);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            return sync(plugin, task, delayTicks, 0, null, null);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                long periodTicks) {
            // A period below one tick is raised to one here instead of being rejected, whereas
            // Paper throws IllegalArgumentException for a period of zero or less.
            return sync(plugin, task, initialDelayTicks, Math.max(1, periodTicks), null, null);
        }
    }

    private final class Async implements AsyncScheduler {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return async(plugin, task, 0, 0);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                long period, TimeUnit unit) {
            return async(plugin, task, unit.toMillis(initialDelay), Math.max(1, unit.toMillis(period)));
        }
    }
}
