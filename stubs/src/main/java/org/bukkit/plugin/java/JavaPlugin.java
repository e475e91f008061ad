// Host stand-in: plain stand-in of Bukkit's JavaPlugin: data folder, config.yml, bundled resources, loggers; not Minecraft.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jspecify.annotations.Nullable;
import standin.command.StandinLifecycleManager;
import standin.server.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private @Nullable Server server;
    private @Nullable PluginDescriptionFile description;
    private @Nullable File dataFolder;
    private @Nullable ClassLoader classLoader;
    private @Nullable Logger logger;
    private @Nullable FileConfiguration config;
    private final StandinLifecycleManager<Plugin> lifecycle = new StandinLifecycleManager<>();
    private volatile boolean enabled;

    /**
     * Bukkit's constructor throws unless a plug-in class loader loaded the class; this one checks
     * nothing, and every field stays null until init.
     */
    protected JavaPlugin() {
    }

    /** Stand-in hook, called once by the server before enabling. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new PluginLogger(description.getName());
    }

    /** Stand-in hook: enabling calls {@link #onEnable}, disabling {@link #onDisable}. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return getDescription().getName();
    }

    @Override
    public final Server getServer() {
        return require(server);
    }

    @Override
    public final File getDataFolder() {
        return require(dataFolder);
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return require(description);
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return getDescription();
    }

    @Override
    public final Logger getLogger() {
        return require(logger);
    }

    public final ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(getName());
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    private static <T> T require(@Nullable T value) {
        if (value == null) throw new IllegalStateException("plug-in not initialised by the server");
        return value;
    }

    // ---- resources ----

    /** A file bundled in the plug-in's own jar (or classes directory), or null. */
    public @Nullable InputStream getResource(String filename) {
        // Bukkit rejects a null filename with IllegalArgumentException; this stub has no such
        // check.
        ClassLoader loader = require(classLoader);
        URL url = loader instanceof URLClassLoader ucl ? ucl.findResource(filename) : loader.getResource(filename);
        if (url == null) url = loader.getResource(filename);
        if (url == null) return null;
        try {
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless {@code replace}. */
    public void saveResource(String resourcePath, boolean replace) {
        // Bukkit rejects a null or empty path up front; this stub skips that check.
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
        }
        File out = new File(getDataFolder(), path);
        try (in) {
            if (out.exists() && !replace) {
                getLogger().log(Level.WARNING, "Could not save " + out.getName() + " to " + out
                        + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    // ---- config.yml ----

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads config.yml from the data folder, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
