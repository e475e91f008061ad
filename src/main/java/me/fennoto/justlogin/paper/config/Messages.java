package me.fennoto.justlogin.paper.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fields are volatile and replaced whole on load, so readers never see a half-filled YAML. The
 * three fields are swapped one after another, not atomically.
 */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private volatile YamlConfiguration messages = new YamlConfiguration();
    /** Bundled English — fallback for any key missing from the configured language. */
    private volatile YamlConfiguration fallback = new YamlConfiguration();
    private volatile String prefix = "";

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads messages_&lt;lang&gt;.yml, writing the bundled message files on first run. */
    public void load(String language) {
        // Bundled files are copied out only when absent, so user edits survive restarts.
        saveDefault("messages_en.yml");
        saveDefault("messages_cs.yml");
        saveDefault("messages_sk.yml");
        // The fallback always comes from the jar, so edits to messages_en.yml on disk never change
        // it.
        YamlConfiguration fb = loadBundled("messages_en.yml");

        // Only letters, digits, _ and - survive, so the file name cannot hold dots or separators.
        // Example: "../sk" becomes "sk". Null or blank becomes "en".
        String code = sanitizeLang(language);
        String fileName = "messages_" + code + ".yml";
        File target = new File(plugin.getDataFolder(), fileName);
        YamlConfiguration chosen;
        if (target.exists()) {
            chosen = YamlConfiguration.loadConfiguration(target);
        } else {
            // No file on disk: use the bundled one, or English when none is bundled.
            chosen = loadBundled(fileName);
            // Empty means there is no bundled file for that language, or it failed to load.
            if (chosen.getKeys(true).isEmpty()) {
                chosen = fb;
            }
        }
        this.fallback = fb;
        this.messages = chosen;
        // The prefix is read after the swap, so it comes from the new language, with the usual
        // fallback.
        this.prefix = raw("prefix");
    }

    // ----------------------------------------------------------- placeholder rewriter

    private static final Pattern BRACE_PLACEHOLDER = Pattern.compile("\\{([a-zA-Z0-9_.-]+)}");

    /**
     * Renders a message template with {@code {key}} placeholders, also when the substitution is
     * inside a MiniMessage tag attribute (e.g. {@code <click:copy_to_clipboard:'{link}'>}).
     *
     * <p>A raw value containing {@code '} would terminate the surrounding {@code '...'} string and
     * {@code >} would terminate the tag itself.
     *
     * <p>Strategy: walk the template looking for {@code {key}}. For each one determine if it sits
     * inside an open tag — i.e. between an opening {@code <} and the next {@code >}. If yes, the
     * value is inserted inline with quote chars and angle brackets URL-encoded so the attribute
     * stays well-formed.
     *
     * <p>If the placeholder is NOT inside a tag, a {@link TagResolver} substitutes the value as
     * plain text.
     */
    public static Component renderTemplate(String template, Map<String, String> placeholders) {
        List<TagResolver> resolvers = new ArrayList<>(placeholders.size());
        String rewritten = rewritePlaceholders(template, placeholders, resolvers);
        return MM.deserialize(rewritten, TagResolver.resolver(resolvers));
    }

    private static String rewritePlaceholders(String template, Map<String, String> placeholders,
                                              List<TagResolver> resolvers) {
        // With no values, {key} text stays literal in the output.
        if (placeholders.isEmpty()) return template;
        Matcher m = BRACE_PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            if (!placeholders.containsKey(key)) {
                // Unknown placeholders are kept verbatim. quoteReplacement stops $ and \ in the
                // text from being read as group references.
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(0)));
                continue;
            }
            String val = placeholders.get(key);
            // The check runs on the original template at the match start, not on the partly
            // rewritten output.
            if (isInsideTagAttribute(template, m.start())) {
                // Inline replacement — attribute-escaped so the surrounding quotes survive.
                m.appendReplacement(out, Matcher.quoteReplacement(sanitizeAttributeValue(val)));
            } else {
                // Plain text position — use a TagResolver so the value is emitted verbatim
                // without being parsed by MiniMessage.
                String tagName = "jl_" + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
                // Unparsed inserts the value as plain text, so "<red>" in a name shows literally.
                // A null value becomes empty.
                resolvers.add(Placeholder.unparsed(tagName, val == null ? "" : val));
                // The tag name holds only [a-z0-9_], so it needs no replacement quoting.
                m.appendReplacement(out, "<" + tagName + ">");
            }
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Returns true when {@code pos} sits inside an open tag. Walks back from the placeholder start
     * to the nearest {@code <} and the nearest {@code >}; if the former comes later, we're inside
     * an open tag.
     */
    private static boolean isInsideTagAttribute(String s, int pos) {
        // Example: in "<click:run_command:'/x {a}'>" the last '<' is after the last '>', so it is
        // inside. In "<red>{a}" it is not. Quotes are not considered, and a lone '<' earlier in
        // plain text also counts as inside.
        int lastLt = s.lastIndexOf('<', pos);
        int lastGt = s.lastIndexOf('>', pos);
        return lastLt > lastGt;
    }

    /**
     * Escape characters that would terminate the surrounding {@code '...'} or {@code "..."} quoted
     * string or open/close a tag.
     */
    private static String sanitizeAttributeValue(String val) {
        if (val == null) return "";
        // Example: "it's" becomes "it%27s". Only these four characters are encoded.
        return val.replace("'", "%27")
                  .replace("\"", "%22")
                  .replace("<", "%3C")
                  .replace(">", "%3E");
    }

    public String raw(String key) {
        String value = messages.getString(key);
        if (value == null) value = fallback.getString(key);
        // A key missing from both files yields a visible red marker instead of null.
        return value != null ? value : "<red>Missing message: " + key + "</red>";
    }

    /** Parses a MiniMessage line, substituting {key} placeholders. Raw user input stays inert. */
    public Component component(String key, Map<String, String> placeholders) {
        return renderTemplate(raw(key), placeholders);
    }

    public Component component(String key) {
        // Without a placeholder map, {key} text stays literal and is parsed as MiniMessage
        // unchanged.
        return MM.deserialize(raw(key));
    }

    public Component prefixed(String key, Map<String, String> placeholders) {
        return MM.deserialize(prefix).append(component(key, placeholders));
    }

    public Component prefixed(String key) {
        return MM.deserialize(prefix).append(component(key));
    }

    public void send(Audience audience, String key) {
        audience.sendMessage(prefixed(key));
    }

    public void send(Audience audience, String key, Map<String, String> placeholders) {
        audience.sendMessage(prefixed(key, placeholders));
    }

    public void sendRaw(Audience audience, String key) {
        audience.sendMessage(component(key));
    }

    public void sendRaw(Audience audience, String key, Map<String, String> placeholders) {
        audience.sendMessage(component(key, placeholders));
    }

    // ----------------------------------------------------------- internals

    private void saveDefault(String name) {
        File f = new File(plugin.getDataFolder(), name);
        // Nothing is written when the jar lacks the resource.
        if (!f.exists() && plugin.getResource(name) != null) {
            plugin.saveResource(name, false);
        }
    }

    private YamlConfiguration loadBundled(String name) {
        YamlConfiguration y = new YamlConfiguration();
        try (InputStream in = plugin.getResource(name)) {
            // A missing resource yields an empty config, and load errors are logged. Either way
            // callers get a usable, possibly empty, YAML.
            if (in != null) {
                y.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load bundled " + name + ": " + e.getMessage());
        }
        return y;
    }

    private static String sanitizeLang(String lang) {
        if (lang == null || lang.isBlank()) return "en";
        return lang.replaceAll("[^a-zA-Z0-9_-]", "");
    }
}
