// Host stand-in: plain stand-in of Bukkit's ConfigurationSection ('.'-separated paths), not Minecraft.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.jspecify.annotations.Nullable;

public interface ConfigurationSection {
    /** Paths of this section's keys; with {@code deep}, of every nested section and leaf too. */
    Set<String> getKeys(boolean deep);

    /** Whether a value (or a default) exists at the path. */
    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    @Nullable Object get(String path);

    @Nullable Object get(String path, @Nullable Object def);

    /** Sets a value; null removes the key (with its comments). Maps and sections become sections. */
    void set(String path, @Nullable Object value);

    ConfigurationSection createSection(String path);

    void addDefault(String path, @Nullable Object value);

    @Nullable String getString(String path);

    @Nullable String getString(String path, @Nullable String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isConfigurationSection(String path);

    /** Comment lines above the key; a null entry is a blank line. Empty when none. */
    List<String> getComments(String path);

    void setComments(String path, @Nullable List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, @Nullable List<String> comments);
}
