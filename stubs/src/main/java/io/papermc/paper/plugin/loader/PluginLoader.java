// Host stand-in: plain stand-in of Paper's plug-in loader hook, not Minecraft.
package io.papermc.paper.plugin.loader;

/** Named by {@code loader:} in paper-plugin.yml; called once before the plug-in's class loader is made. */
public interface PluginLoader {

    void classloader(PluginClasspathBuilder classpathBuilder);
}
