// Host stand-in: a player's entity scheduler; tasks run on the main thread while the player is online.
// Scheduling on a player who is gone returns null; `retired` runs only for a player who leaves later.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

final class StandinEntityScheduler implements EntityScheduler {
    private final Scheduling scheduling;
    private final StandinPlayer entity;

    StandinEntityScheduler(Scheduling scheduling, StandinPlayer entity) {
        this.scheduling = scheduling;
        this.entity = entity;
    }

    @Override
    public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    @Override
    public @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task,
            @Nullable Runnable retired, long delayTicks) {
        if (!entity.isValid()) return null;
        return scheduling.sync(plugin, task, delayTicks, 0, entity, retired);
    }

    @Override
    public @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
            @Nullable Runnable retired, long initialDelayTicks, long periodTicks) {
        if (!entity.isValid()) return null;
        return scheduling.sync(plugin, task, initialDelayTicks, Math.max(1, periodTicks), entity, retired);
    }
}
