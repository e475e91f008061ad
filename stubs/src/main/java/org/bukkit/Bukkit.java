// Host stand-in: plain stand-in of Bukkit's static Bukkit facade, not Minecraft.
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

public final class Bukkit {
    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    public static @Nullable Server getServer() {
        return server;
    }

    /** Stand-in hook: sets (or clears, with null) the running server. */
    public static void setServer(@Nullable Server s) {
        // Any call replaces the server here, null included, whereas Bukkit's setServer throws once
        // a server is already set.
        server = s;
    }

    private static Server server() {
        Server s = server;
        // With no server set, the static calls throw IllegalStateException here; Bukkit's own
        // calls dereference the null field and throw NullPointerException.
        if (s == null) throw new IllegalStateException("no server is running");
        return s;
    }

    public static String getName() {
        return server().getName();
    }

    public static String getVersion() {
        return server().getVersion();
    }

    public static String getMinecraftVersion() {
        return server().getMinecraftVersion();
    }

    public static boolean getOnlineMode() {
        return server().getOnlineMode();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static @Nullable Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static @Nullable Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static Messenger getMessenger() {
        return server().getMessenger();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server().getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server().getAsyncScheduler();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static PlayerProfile createProfileExact(@Nullable UUID id, @Nullable String name) {
        return server().createProfileExact(id, name);
    }

    public static Inventory createInventory(@Nullable InventoryHolder holder, int size, Component title) {
        return server().createInventory(holder, size, title);
    }
}
