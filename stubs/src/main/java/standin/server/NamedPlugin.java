// Host stand-in: an entry in the plug-in list for a plug-in that lives inside the stand-in (floodgate, ViaVersion).
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class NamedPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;

    public NamedPlugin(Server server, String name, String version, File pluginsDir) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, version);
        this.dataFolder = new File(pluginsDir, name);
        this.logger = new PluginLogger(name);
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public boolean isEnabled() {
        // Always true here, even though onEnable and onDisable do nothing; a JavaPlugin instead
        // reports false until it has been enabled and again after it is disabled.
        return true;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
