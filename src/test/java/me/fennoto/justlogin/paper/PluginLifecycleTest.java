/*
 * Boots the plug-in through PluginTest.start and checks what a first start leaves behind, then a
 * reload and a clean shutdown, and finally the bundled message files. The lifecycle test depends
 * on order: start must come first, and server.stop must run before the disabled check, because it
 * is the stop that prints the "Disabling JustLogin" line awaited next. The locale test starts with
 * a locale=cs override and compares the nested key lists of each bundle with English through keys.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends PluginTest {

    @Test
    void enablesOnAnEmptyServerReloadsAndDisables() throws Exception {
        start();
        // The startup banner must name sqlite storage at schema v3, with any run of spaces between
        // "storage" and "sqlite".
        assertTrue(server.output().stream().anyMatch(l -> l.matches(".*storage +sqlite \\(schema v3\\)")));
        Path data = dir.resolve("plugins/JustLogin");
        // Each listed file must exist as a regular file after a first start in an empty directory,
        // including the database under data/.
        for (String file : new String[] {"config.yml", "messages_en.yml", "secrets.key", "data/justlogin.db"}) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        for (String command : new String[] {"login", "register", "jl", "justlogin", "2fa", "email", "skin"}) {
            assertTrue(server.server().commands().isCommand(command), command);
        }

        send("/jl reload", "\\[console\\].*reload");

        server.stop();
        server.awaitLine("Disabling JustLogin");
        assertFalse(server.plugin().isEnabled());
        // Any logged line containing ERROR, at any point in the run, fails the test, and the whole
        // output becomes the failure message.
        assertTrue(server.output().stream().noneMatch(l -> l.contains("ERROR")),
                String.join("\n", server.output()));
    }

    @Test
    void czechLocaleAndEveryBundledLanguageHoldsTheEnglishKeys() throws Exception {
        start("locale=cs");
        send("join Alice", "Alice \\[dialog\\] == Registrace ==");
        for (String language : new String[] {"cs", "sk"}) {
            // The key lists are compared as lists, so the same keys in a different order also
            // fail.
            assertEquals(keys("en"), keys(language), language);
        }
    }

    private static List<String> keys(String language) {
        // getKeys(true) includes nested paths as well as top-level ones, read from the built
        // resources under target/classes.
        return List.copyOf(YamlConfiguration.loadConfiguration(
                Path.of("target/classes/messages_" + language + ".yml").toFile()).getKeys(true));
    }
}
