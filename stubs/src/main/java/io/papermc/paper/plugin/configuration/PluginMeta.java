// Host stand-in: plain stand-in of Paper's PluginMeta, not Minecraft.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
