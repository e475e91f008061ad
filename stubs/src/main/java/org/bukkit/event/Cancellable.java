// Host stand-in: plain stand-in of Bukkit's Cancellable, not Minecraft.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
