// Host stand-in: plain stand-in of Bukkit's BukkitScheduler (delays and periods in ticks), not Minecraft.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
}
