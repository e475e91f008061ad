// Host stand-in: plain stand-in of Bukkit's ServicePriority, not Minecraft.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
