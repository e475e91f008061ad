// Host stand-in: plain stand-in of Bukkit's World, reduced to its name; not Minecraft.
package org.bukkit;

public interface World {
    String getName();
}
