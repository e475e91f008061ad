// Host stand-in: plain stand-in of Bukkit's YamlConfigurationOptions, not Minecraft.
package org.bukkit.configuration.file;

import org.jspecify.annotations.Nullable;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;
    private @Nullable String header;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfiguration configuration() {
        return configuration;
    }

    public @Nullable String header() {
        return header;
    }

    /** Text written as '#' comment lines at the top of the file on save. */
    public YamlConfigurationOptions header(@Nullable String value) {
        this.header = value;
        return this;
    }

    public boolean copyDefaults() {
        return configuration.copyDefaultsFlag();
    }

    /** When true, defaults count as set and are written on save. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaultsFlag(value);
        return this;
    }
}
