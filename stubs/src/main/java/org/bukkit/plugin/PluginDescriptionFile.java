// Host stand-in: plain stand-in of Bukkit's PluginDescriptionFile, not Minecraft.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;

    /**
     * Bukkit's constructors also need a main class or read plugin.yml.
     */
    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
