// Host stand-in: plain stand-in of Paper's region-scheduler ScheduledTask, not Minecraft.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
