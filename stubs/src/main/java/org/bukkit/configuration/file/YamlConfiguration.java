// Host stand-in: plain stand-in of Bukkit's YamlConfiguration over SnakeYAML, keeping block and inline comments; not Minecraft.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    boolean copyDefaultsFlag() {
        return copyDefaults;
    }

    void copyDefaultsFlag(boolean value) {
        copyDefaults = value;
    }

    /** Reads the file; a missing or broken file gives an empty configuration (the error is printed). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.nio.file.NoSuchFileException e) {
            // empty, as Bukkit does for a missing file
        } catch (IOException | InvalidConfigurationException e) {
            org.apache.logging.log4j.LogManager.getLogger("YamlConfiguration")
                    .error("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            org.apache.logging.log4j.LogManager.getLogger("YamlConfiguration")
                    .error("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    // ---- reading ----

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions lo = new LoaderOptions();
        lo.setProcessComments(true);
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        Ctor ctor = new Ctor(lo);
        Node node;
        try {
            node = new Yaml(ctor, new Representer(new DumperOptions()), new DumperOptions(), lo)
                    .compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        clearAll();
        if (node == null) return;
        if (!(node instanceof MappingNode mapping)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            read(this, mapping, ctor);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static void read(MemorySection section, MappingNode mapping, Ctor ctor) {
        for (NodeTuple t : mapping.getValue()) {
            String key = String.valueOf(ctor.build(t.getKeyNode()));
            Node valueNode = t.getValueNode();
            if (valueNode instanceof MappingNode child) {
                read((MemorySection) section.createSection(key), child, ctor);
            } else {
                section.set(key, ctor.build(valueNode));
            }
            List<String> block = lines(t.getKeyNode().getBlockComments());
            if (!block.isEmpty()) section.setComments(key, block);
            List<String> inline = lines(valueNode.getInLineComments());
            if (inline.isEmpty()) inline = lines(t.getKeyNode().getInLineComments());
            if (!inline.isEmpty()) section.setInlineComments(key, inline);
        }
    }

    private static List<String> lines(@Nullable List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String v = c.getValue();
                out.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    private static final class Ctor extends SafeConstructor {
        Ctor(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    // ---- writing ----

    @Override
    public String saveToString() {
        if (copyDefaults && defaults != null) {
            for (String p : defaults.getKeys(true)) {
                // Missing non-section defaults are set into this configuration itself. After one
                // save they stay stored and count as set even once copyDefaults is turned off.
                // Bukkit's save only reads the defaults for the output and does not store them.
                if (!contains(p, true) && !defaults.isConfigurationSection(p)) set(p, defaults.get(p));
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setProcessComments(true);
        dumper.setSplitLines(false);
        Representer representer = new Representer(dumper);
        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        if (map.isEmpty()) return out.toString();
        StringWriter w = new StringWriter();
        new Yaml(representer, dumper).serialize(write(this, representer), w);
        return out.append(w).toString();
    }

    private static MappingNode write(MemorySection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            if (value == null) continue;
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof MemorySection child
                    ? write(child, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static @Nullable List<CommentLine> commentLines(List<String> lines, CommentType type) {
        if (lines.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return out;
    }
}
