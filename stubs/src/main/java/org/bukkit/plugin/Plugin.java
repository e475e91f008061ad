// Host stand-in: plain stand-in of Bukkit's Plugin, not Minecraft.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/**
 * Declares only part of Bukkit's Plugin, with no getConfig.
 */
public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    Logger getLogger();

    Server getServer();

    void onEnable();

    void onDisable();
}
