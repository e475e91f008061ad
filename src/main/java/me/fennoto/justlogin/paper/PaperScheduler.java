package me.fennoto.justlogin.paper;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/**
 * {@link Scheduler} over the server's region-aware schedulers: the global region scheduler, the
 * per-entity scheduler and the async scheduler. Works on Paper and Folia alike.
 *
 * <p>Delays and periods arrive in ticks. The tick-based schedulers need at least one tick, so
 * smaller values are raised to 1; the async scheduler takes wall-clock time, at 50 ms per tick.
 */
final class PaperScheduler implements Scheduler {

    private static final long MS_PER_TICK = 50L;

    private final JustLogin plugin;

    PaperScheduler(JustLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired) {
        // A null task means the entity was already retired, so its callback never runs on its own.
        ScheduledTask scheduled = entity.getScheduler().run(plugin, t -> task.run(), retired);
        if (scheduled == null && retired != null) retired.run();
    }

    @Override
    public void runEntityLater(Entity entity, Runnable task, @Nullable Runnable retired, long delay) {
        ScheduledTask scheduled = entity.getScheduler().runDelayed(plugin, t -> task.run(), retired,
                atLeastOneTick(delay));
        if (scheduled == null && retired != null) retired.run();
    }

    @Override
    public Runnable runEntityTimer(Entity entity, Runnable task, @Nullable Runnable retired,
                                   long delay, long period) {
        ScheduledTask scheduled = entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), retired,
                atLeastOneTick(delay), atLeastOneTick(period));
        if (scheduled == null) {
            if (retired != null) retired.run();
            return () -> { };
        }
        return scheduled::cancel;
    }

    @Override
    public void runAsync(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void runLater(Runnable task, long delay) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), atLeastOneTick(delay));
    }

    @Override
    public Runnable runGlobalTimer(Runnable task, long delay, long period) {
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                t -> task.run(), atLeastOneTick(delay), atLeastOneTick(period));
        return scheduled::cancel;
    }

    @Override
    public Runnable runAsyncTimer(Runnable task, long delay, long period) {
        ScheduledTask scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(0L, delay) * MS_PER_TICK, atLeastOneTick(period) * MS_PER_TICK,
                TimeUnit.MILLISECONDS);
        return scheduled::cancel;
    }

    private static long atLeastOneTick(long ticks) {
        return Math.max(1L, ticks);
    }
}
