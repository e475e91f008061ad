// Host stand-in: plain stand-in of Bukkit's ServicesManager, not Minecraft.
package org.bukkit.plugin;

import org.jspecify.annotations.Nullable;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The provider of the highest priority registered for {@code service}, or null. */
    <T> @Nullable T load(Class<T> service);

}
