// Host stand-in: plain stand-in of Bukkit's EventPriority (called in declaration order), not Minecraft.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
