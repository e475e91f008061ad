// Host stand-in: plain stand-in of Bukkit's Server, not Minecraft.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/**
 * Declares only these methods, far fewer than Bukkit's Server interface.
 */
public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayerExact(String name);

    @Nullable Player getPlayer(UUID id);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean isPrimaryThread();

    PlayerProfile createProfileExact(@Nullable UUID id, @Nullable String name);

    Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title);
}
