/*
 * Tests the guards that act before and after a join: pre-login kicks, the login timeout and its
 * reminders, actions cancelled until login, tab suggestions for the auth commands, and keeping
 * passwords out of the output. Most tests start with login.ui=command and drive players through
 * console lines. preLoginKicks starts the server directly instead, so it can block the main thread
 * while the plug-in is still starting.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.console.ConsoleServer;

/** What keeps players out or holds them until they log in, the reminders, suggestions and the log filter. */
class ProtectionJobsTest extends PluginTest {

    @Test
    void preLoginKicks() {
        // Avoids start(), because start waits for "Ready in" and would close the window in which a
        // join arrives before the plug-in is ready.
        server = ConsoleServer.start(dir, Path.of("target/classes"));
        // Holds the main thread, so the plug-in cannot finish starting before Early's pre-login.
        CountDownLatch hold = new CountDownLatch(1);
        // The queued task blocks the main thread until countDown, or for at most 15 seconds. The
        // assertion only requires that the wait is not interrupted.
        server.server().scheduling().execute(() -> assertDoesNotThrow(() -> hold.await(15, TimeUnit.SECONDS)));
        send("join Early", "Early \\[kicked\\] .*still starting");
        hold.countDown();
        // Startup can finish and print its ready line only after the latch is released.
        server.awaitLine("Ready in", Duration.ofSeconds(30));

        send("join a-b", "a-b \\[kicked\\] Your username is not allowed");
        send("join Alice", "Alice \\[dialog\\]");
        send("dialog Alice justlogin:register password=hunter22", "Alice .*Welcome");
        // A second join under the name Alice is kicked while the first Alice is still connected.
        send("join Alice", "Alice \\[kicked\\] A player with this name is already online");
    }

    @Test
    void timeoutKickAndReminder() throws Exception {
        start("login.ui=command", "login.timeout-seconds=10");
        joinRegistered("Alice", "hunter22");
        send("join Bob", "Bob .*Register with");
        // With a 10-second timeout, the register prompt must appear again within 7 seconds of the
        // first one. The kick must then follow within the next 10 seconds.
        server.awaitLine("Bob .*Register with", Duration.ofSeconds(7));
        server.awaitLine("Bob \\[kicked\\] You took too long to log in", Duration.ofSeconds(10));
        // Alice is logged in, so the timeout must never kick her.
        assertTrue(server.output().stream().noneMatch(l -> l.startsWith("Alice [kicked]")));
    }

    @Test
    void heldUntilLogin() throws Exception {
        start("login.ui=command");
        send("join Bob", "Bob .*Register with");
        Location anchor = server.server().player("Bob").getLocation();
        // The expected position is built from truncated whole coordinates; for example x = 12.7
        // becomes 12. The move must leave Bob at that anchor.
        String at = "Bob \\[position\\] " + (long) anchor.getX() + " " + (long) anchor.getY() + " " + (long) anchor.getZ();
        send("Bob move 100 70 100", at);
        send("Bob chat hello", "Bob .*Please log in first");
        server.awaitLine("Bob \\[chat\\] cancelled");
        // Even /jl status is cancelled before login, while /jl help is answered, so which commands
        // pass depends on the subcommand.
        send("Bob /jl status Bob", "Bob \\[command\\] cancelled");
        send("Bob /2fa setup", "Bob \\[command\\] cancelled");
        send("Bob /jl help", "Bob .*/login");
        send("Bob interact", "Bob \\[interact\\] cancelled");
        send("Bob drop", "Bob \\[drop\\] cancelled");
        send("Bob damage", "Bob \\[damage\\] cancelled");

        send("Bob /register hunter22 hunter22", "Bob .*Registered");
        // After registering, the same move is no longer held and lands at the target.
        send("Bob move 100 70 100", "Bob \\[position\\] 100 70 100");
        send("Bob chat hello", "Bob <Bob> hello");
        send("Bob interact", "Bob \\[interact\\] allowed");
    }

    @Test
    void tabSuggestsAuthCommands() throws Exception {
        start("login.ui=command");
        send("join Bob", "Bob .*Register with");
        String roots = send("tab Bob /", "Bob \\[suggestions\\]");
        for (String c : new String[] {"login", "register", "captcha", "2fa"}) assertTrue(roots.contains(c), roots);
        // The trailing $ requires the suggestion list to end exactly at "register".
        send("tab Bob /re", "Bob \\[suggestions\\] reg, register$");
        send("tab Bob /register ", "Bob \\[suggestions\\] <password> <confirm>");
        // Once the first argument is typed, the hint shows it and asks only for <confirm>.
        send("tab Bob /register abc", "Bob \\[suggestions\\] abc <confirm>");
        send("tab Bob /2fa ", "Bob \\[suggestions\\] .*verify");
    }

    @Test
    void passwordsNeverReachTheLog() throws Exception {
        start("login.ui=command");
        send("op Alice", "Made Alice");
        joinRegistered("Alice", "pw1Zq1pw");
        send("Alice /logout", "Alice .*logged out");
        send("Alice /l pw2Zq2pw", "Alice .*Wrong password");
        send("Alice /login pw1Zq1pw", "Alice .*Logged in");
        send("Alice /changepassword pw1Zq1pw pw3Zq3pw", "Alice .*password has been changed");
        send("Alice /email set a@example.com pw3Zq3pw", "Alice .*Email recovery is turned off");
        send("Alice /jl changepass Alice pw4Zq4pw", "Alice .*password of Alice was changed");
        // The /logout line does appear, so commands are still logged; only lines carrying
        // passwords must be kept out.
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Alice issued server command: /logout")));
        // Every password used contains "Zq", so any output line containing Zq means a password
        // reached the log.
        assertTrue(server.output().stream().noneMatch(l -> l.contains("Zq")), String.join("\n", server.output()));
    }
}
