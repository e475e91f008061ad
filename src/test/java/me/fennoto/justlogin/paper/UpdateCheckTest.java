/*
 * Writes latest-release.yml before the plugin starts and checks the update notice: a tag newer
 * than the running 1.0.0 must be logged and shown to an opped player at login, and an equal tag
 * must give no notice.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The update check against the releases stand-in's latest-release.yml. */
class UpdateCheckTest extends PluginTest {

    private void adminLogsIn() {
        send("op Admin", "Made Admin");
        joinRegistered("Admin", "hunter22");
    }

    @Test
    void newerReleaseIsLoggedAndShownToAnAdminAtLogin() throws Exception {
        Files.writeString(dir.resolve("latest-release.yml"), "tag_name: v1.2.0\nhtml_url: https://releases.example/1.2.0\n");
        start("login.ui=command");
        // The log line may come after start returns, so poll up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && server.output().stream().noneMatch(l -> l.contains("new version")); i++) Thread.sleep(50);
        assertTrue(server.output().contains(
                "[INFO] [JustLogin]: A new version of JustLogin is available: 1.2.0 (running 1.0.0) https://releases.example/1.2.0"),
                String.join("\n", server.output()));
        adminLogsIn();
        server.awaitLine("Admin .*JustLogin 1\\.2\\.0 is available\\. Download");
    }

    @Test
    void equalReleaseIsNotReported() throws Exception {
        Files.writeString(dir.resolve("latest-release.yml"), "tag_name: v1.0.0\n");
        start("login.ui=command");
        ((JustLogin) server.plugin()).updater().check();
        adminLogsIn();
        // The log text and the login message both contain is available, so this one check covers
        // both.
        assertTrue(server.output().stream().noneMatch(l -> l.contains("is available")), String.join("\n", server.output()));
    }
}
