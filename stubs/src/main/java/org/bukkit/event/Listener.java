// Host stand-in: plain stand-in of Bukkit's Listener marker, not Minecraft.
package org.bukkit.event;

public interface Listener {
}
