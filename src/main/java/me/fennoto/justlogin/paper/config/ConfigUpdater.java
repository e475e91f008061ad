package me.fennoto.justlogin.paper.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps config.yml current across plugin updates.
 *
 * <h3>How it works</h3>
 * The built-in {@code config.yml} is the reference (its {@code config-version} scalar is the
 * version to reach). On start-up the user's file is compared against it, and only missing pieces
 * are inserted — every existing value is kept, and user-only keys are left alone.
 * The original is copied to {@code config.yml.bak-v<old>} first. Nothing is deleted.
 *
 * <p>An update only runs when the built-in version is higher than the user's.
 *
 * <h2>Compatibility rules for {@code config.yml}</h2>
 * <ul>
 *   <li>Keep {@code config-version} bumped on every change that adds/moves/renames keys.</li>
 *   <li>A value type changing under an existing key is not migrated automatically.</li>
 *   <li>Never rename a key without an entry in {@link #RENAMES} — users keep their old values.</li>
 *   <li>Deleted keys are not removed from the user's file.</li>
 * </ul>
 */
public final class ConfigUpdater {

    /**
     * The built-in file's version is the target. A user file lacking this key counts as version 0.
     */
    public static final String VERSION_KEY = "config-version";

    /**
     * Renamed keys: {@code old key path → new key path}.
     */
    public static final Map<String, String> RENAMES = Map.of(
            "language", "locale",
            "updates.check", "update-check",
            "database", "storage",
            "proxy.auto-detect-mojang", "premium.auto-detect-mojang",
            "proxy.mojang-cache-seconds", "premium.mojang-cache-seconds");

    private ConfigUpdater() {}

    /**
     * Upgrades the user's config to the built-in version. Returns the number of new options added
     * (0 = unchanged or on error).
     */
    public static int update(JavaPlugin plugin) {
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");

        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("config.yml")) {
            // A broken built-in template aborts without touching the user's file.
            if (in == null) return 0; // no built-in template — nothing to merge.
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in config.yml is broken: " + e.getMessage());
            return 0;
        }

        YamlConfiguration user = new YamlConfiguration();
        try {
            // A missing config.yml also lands in this catch, and nothing is written.
            user.load(file.toFile());
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Cannot read config.yml for update check: " + e.getMessage());
            return 0;
        }

        int have = user.getInt(VERSION_KEY, 0);
        // Example: user at 3 and built-in at 5 means an update runs. A user at 5 or above is never
        // touched, even when keys are missing.
        if (have >= defaults.getInt(VERSION_KEY, 1)) return 0;

        try {
            // The backup is taken before any change. If the copy fails, nothing is saved.
            // REPLACE_EXISTING lets a repeated upgrade from the same version overwrite the older
            // backup.
            Files.copy(file, file.resolveSibling("config.yml.bak-v" + have), StandardCopyOption.REPLACE_EXISTING);
            // The returned count includes moved renames and the value fix, not only new options.
            int added = migrate(user, RENAMES) + merge(user, defaults);
            user.save(file.toFile());
            plugin.getLogger().info("config.yml updated to version "
                    + user.getInt(VERSION_KEY) + ": " + added + " new option(s) added");
            return added;
        } catch (IOException e) {
            // A failed update must not break the plugin start-up.
            plugin.getLogger().warning("Cannot update config.yml: " + e.getMessage());
            return 0;
        }
    }

    /** Moves renamed keys to their new path and applies one-time value fixes. Returns how many changed. */
    public static int migrate(YamlConfiguration user, Map<String, String> renames) {
        int moved = 0;
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            // Only keys actually present in the file count, not defaults.
            if (!user.contains(rename.getKey(), true)) {
                continue;
            }
            // Map.of has no fixed iteration order, so no rename target may also be another
            // rename's source. Any value already at the new path is overwritten by the old one.
            user.set(rename.getValue(), user.get(rename.getKey()));
            user.set(rename.getKey(), null);
            moved++;
        }
        // One-time value fix: the old editor URL is replaced only while the user still has it unchanged.
        if ("https://old-editor.example/editor/".equals(user.getString("editor.web-url"))) {
            // Counted as a change like a rename.
            user.set("editor.web-url", "https://editor.example");
            moved++;
        }
        return moved;
    }

    /**
     * Copies missing keys from {@code defaults} into {@code user}, creating missing sections as
     * empty ones. Existing keys keep their current value. Returns the number of added leaf keys.
     */
    public static int merge(YamlConfiguration user, YamlConfiguration defaults) {
        int added = 0;

        // getKeys(true) yields every nested path, sections and leaves alike.
        for (String key : defaults.getKeys(true)) {
            if (key.equals(VERSION_KEY)) {
                continue; // written once after the loop.
            }
            if (user.contains(key, true)) {
                // Key exists — backfill header comments when missing, never touch the value.
                if (user.getComments(key).isEmpty()) {
                    List<String> comments = new ArrayList<>(defaults.getComments(key));
                    // A null comment line is a blank line. Leading ones are dropped so backfilled
                    // comments start with text.
                    while (!comments.isEmpty() && comments.getFirst() == null) {
                        comments.removeFirst();
                    }
                    user.setComments(key, comments);
                }
                continue;
            }

            // user.set would create parents on its own. createSection makes an empty default
            // section appear and gives its comments a key to attach to. Sections are not counted
            // as added.
            if (defaults.isConfigurationSection(key)) {
                user.createSection(key);
            } else {
                user.set(key, defaults.get(key));
                added++;
            }
            user.setComments(key, defaults.getComments(key));
            user.setInlineComments(key, defaults.getInlineComments(key));
        }

        // Stamp the built-in version and its comments onto the user's file.
        user.set(VERSION_KEY, defaults.getInt(VERSION_KEY, 1));
        // The version key is always rewritten to the built-in value, after all other keys are
        // merged.
        user.setComments(VERSION_KEY, defaults.getComments(VERSION_KEY));

        return added;
    }
}
