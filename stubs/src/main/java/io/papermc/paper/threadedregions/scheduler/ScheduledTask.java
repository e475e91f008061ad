// Host stand-in: plain stand-in of Paper's region-scheduler ScheduledTask, not Minecraft.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    void cancel();

    boolean isCancelled();
}
