// Host stand-in: plain stand-in of Paper's plug-in classpath builder, not Minecraft.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

/** Collects the libraries a {@link PluginLoader} asks for; they join the plug-in's class loader. */
public interface PluginClasspathBuilder {

    PluginClasspathBuilder addLibrary(MavenLibraryResolver library);
}
