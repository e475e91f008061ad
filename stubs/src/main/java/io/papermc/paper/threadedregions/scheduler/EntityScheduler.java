// Host stand-in: plain stand-in of Paper's EntityScheduler, not Minecraft.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** Tasks follow the entity; once it is gone they do not run, {@code retired} runs instead. */
public interface EntityScheduler {

    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long delayTicks);

    @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long initialDelayTicks, long periodTicks);
}
