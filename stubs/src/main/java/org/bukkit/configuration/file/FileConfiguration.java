// Host stand-in: plain stand-in of Bukkit's FileConfiguration (a root section read from and written to text), not Minecraft.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.jspecify.annotations.Nullable;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        reader.close();
        loadFromString(out.toString());
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    /** Replaces this configuration's values and comments with the ones read from {@code contents}. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();

    /** Values read when this configuration has none at a path. */
    public void setDefaults(@Nullable MemorySection defaults) {
        this.defaults = defaults;
    }

    protected void clearAll() {
        map.clear();
        comments.clear();
        inlineComments.clear();
    }
}
