// Host stand-in: plain stand-in of Bukkit's BukkitTask, not Minecraft.
package org.bukkit.scheduler;

/** A scheduled task; bStats only keeps the reference. */
public interface BukkitTask {
}
