/*
 * Tests registration and login through each kind of prompt: chat commands, configuration-phase
 * dialogs, chat fallback for clients without dialogs, Bedrock forms, resumed sessions, and the
 * two-factor and forced-password-change steps after a password. Each test starts the plugin with
 * its own settings, then plays clients through console commands such as join, quit, dialog and
 * form, waiting for output lines that match a pattern. setUpTotp is shared by the two-factor tests
 * and returns the secret, so later codes can be computed for chosen time steps.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.core.CoreTestBase;

/** Registration and login: by command, by configuration-phase dialog, by chat or Bedrock form, and by session. */
class LoginJobsTest extends PluginTest {

    @AfterEach
    void clearDebug() {
        // The debug property is JVM-wide, so it is cleared after each test to keep it out of the
        // others.
        System.clearProperty("justlogin.debug");
    }

    @Test
    void registerAndLoginByCommand() throws Exception {
        start("login.ui=command");
        send("join Alice", "Alice .*Register with /register");
        // `/reg` and `/l` below are aliases for `/register` and `/login`.
        send("Alice /reg hunter22 hunter22", "Alice .*Registered and logged in\\. Welcome, Alice!");
        assertTrue(storedAccount("alice").hasPassword());
        send("quit Alice", "Alice left the game");
        send("join Alice", "Alice .*Log in with /login");
        send("Alice /l wrongpass", "Alice .*Wrong password\\.");
        send("Alice /login hunter22", "Alice .*Logged in\\. Welcome back, Alice!");
    }

    @Test
    void commandRefusalsAndThePerIpAccountCap() throws Exception {
        // A cap of one account per address lets the second player, who joins from the same
        // address, test the refusal.
        start("login.ui=command", "registration.max-accounts-per-ip=1");
        send("join Alice", "Alice .*/register");
        send("Alice /register", "Alice .*Usage: /register <password> <confirm>");
        // One argument gets the usage message, because a confirmation is required too.
        send("Alice /register hunter22", "Alice .*Usage: /register");
        send("Alice /login", "Alice .*Usage: /login <password>");
        send("Alice /login hunter22", "Alice .*This name is not registered yet\\.");
        send("Alice /register hunter22 hunter23", "Alice .*The passwords do not match\\.");
        // Passwords need at least 8 characters, and a common one is refused even when long enough.
        send("Alice /register short short", "Alice .*at least 8 characters");
        send("Alice /register password password", "Alice .*too common");
        send("Alice /register hunter22 hunter22", "Alice .*Registered and logged in");
        send("Alice /register hunter22 hunter22", "Alice .*You are already logged in\\.");

        send("join Bob", "Bob .*/register");
        // Same address as the first account, so the cap refuses it and no account row is written.
        send("Bob /register hunter22 hunter22", "Bob .*Too many accounts have been registered from your connection\\.");
        assertNull(storedAccount("bob"));
        // A different address is under the cap and may register.
        send("join Carol ip=127.0.0.2", "Carol .*/register");
        send("Carol /register hunter22 hunter22", "Carol .*Registered and logged in");
    }

    @Test
    void repeatedWrongPasswordsKickAndLockOut() throws Exception {
        // Three attempts per account and address, with a 1 ms base backoff so a wait does not slow
        // the test.
        start("login.ui=command", "rate-limit.max-attempts-per-account-ip=3", "rate-limit.base-backoff-millis=1");
        send("join Alice", "Alice .*/register");
        send("Alice /register hunter22 hunter22", "Alice .*Registered and logged in");
        send("quit Alice", "Alice left the game");
        send("join Alice", "Alice .*/login");
        send("Alice /login wrong1xx", "Alice .*Wrong password\\.");
        send("Alice /login wrong2xx", "Alice .*Wrong password\\.");
        // The third wrong password kicks instead of only warning.
        send("Alice /login wrong3xx", "Alice \\[kicked\\] Too many attempts\\. Please wait \\d+ seconds\\.");
        // Joining again from the same address is refused while the lockout lasts.
        send("join Alice", "Alice \\[kicked\\] Too many attempts");
        // The lockout is per account and address: another address still reaches the prompt.
        send("join Alice ip=127.0.0.2", "Alice .*Log in with /login");
        send("Alice /login hunter22", "Alice .*Logged in\\.");
    }

    @Test
    void registerAndLoginByDialogOrCancel() throws Exception {
        start();
        // Starts capturing plugin events so the register and login sequence can be checked below.
        recordEvents();
        send("join Alice", "Alice \\[dialog\\] == Register ==");
        server.awaitLine("Alice \\[dialog\\] input password: Password");
        // The dialog rejects an empty password and stays open.
        send("dialog Alice justlogin:register password=", "Alice \\[dialog\\] The password cannot be empty\\.");
        send("dialog Alice justlogin:register password=hunter22", "Alice .*Registered and logged in\\. Welcome, Alice!");
        assertTrue(storedAccount("alice").hasPassword());
        // Registering fires a registered event and then an authenticated event with method
        // PASSWORD.
        assertEquals(List.of("registered:Alice", "authenticated:PASSWORD"), recordedEvents());
        send("quit Alice", "Alice left the game");

        send("join Alice", "Alice \\[dialog\\] == Log in ==");
        send("dialog Alice justlogin:login password=wrongpass", "Alice \\[dialog\\] Wrong password\\.");
        send("dialog Alice justlogin:login password=hunter22", "Alice .*Logged in\\. Welcome back, Alice!");

        send("join Bob", "Bob \\[dialog\\] == Register ==");
        // Cancelling the dialog kicks the player and stores no account.
        send("dialog Bob justlogin:cancel", "Bob \\[kicked\\] Login cancelled\\.");
        assertNull(storedAccount("bob"));
    }

    @Test
    void twoFactorAndForcedPasswordChangeDialogs() throws Exception {
        start();
        send("join Alice", "Alice \\[dialog\\] == Register ==");
        send("dialog Alice justlogin:register password=hunter22", "Alice .*Registered and logged in\\.");
        long now = System.currentTimeMillis() / 1000;
        // Setup is confirmed with the previous step's code, so the code for `now` is still unspent
        // for the login below.
        String secret = setUpTotp("Alice", now - 30);
        send("quit Alice", "Alice left the game");
        recordEvents();
        send("join Alice", "Alice \\[dialog\\] == Log in ==");
        send("dialog Alice justlogin:login password=hunter22", "Alice \\[dialog\\] input code: ");
        // Password plus code is reported as PASSWORD_2FA.
        send("dialog Alice justlogin:totp code=" + CoreTestBase.totp(secret, now), "Alice .*Logged in\\.");
        assertEquals(List.of("authenticated:PASSWORD_2FA"), recordedEvents());
        send("quit Alice", "Alice left the game");
        send("/jl forcepw Alice true", "\\[console\\] .*Password change required for Alice: true");

        send("join Alice", "Alice \\[dialog\\] == Log in ==");
        send("dialog Alice justlogin:login password=hunter22", "Alice \\[dialog\\] input code: ");
        // A malformed code is refused and the code prompt stays open.
        send("dialog Alice justlogin:totp code=000000x", "Alice \\[dialog\\] Invalid code\\.");
        // The code confirmed at setup is spent; the next step's code is inside the window.
        send("dialog Alice justlogin:totp code=" + CoreTestBase.totp(secret, now + 30),
                "Alice \\[dialog\\] input confirm: ");
        // After the code, the forced change dialog asks for a new password and its confirmation,
        // which must match.
        send("dialog Alice justlogin:force_pw password=newpass99 confirm=newpass98",
                "Alice \\[dialog\\] The passwords do not match\\.");
        send("dialog Alice justlogin:force_pw password=newpass99 confirm=newpass99", "Alice .*Logged in\\.");
        // Completing the change clears the flag on the stored account.
        assertFalse(storedAccount("alice").forcePasswordChange());
        send("Alice /logout", "Alice .*logged out");
        // The new password still leads to the two-factor step.
        send("Alice /login newpass99", "Alice .*Enter your authenticator code");
    }

    @Test
    void debugClickAnswersConfigurationAndPlayDialogs() throws Exception {
        // Must be set before start; the debug-click command depends on it.
        System.setProperty("justlogin.debug", "true");
        start();
        send("join Alice", "Alice \\[dialog\\] == Register ==");
        send("/jl debug-click Alice register hunter22 hunter22", "Alice .*Registered and logged in\\.");
        send("Alice /logout", "Alice \\[dialog\\] == Log in ==");
        send("/jl debug-click Alice login hunter22", "Alice .*Logged in\\.");
        send("/jl debug-click Alice bogus", "\\[console\\] Invalid debug action: bogus");
        // The debug click needs a dialog waiting for that player.
        send("/jl debug-click Bob login hunter22", "\\[console\\] No pending config or play dialog for Bob");
    }

    @Test
    void clientWithoutDialogsGetsChatPrompts() throws Exception {
        start();
        // This protocol gets chat prompts, while the 771 join below gets a dialog.
        send("join Alice protocol=770", "Alice .*Register with /register");
        // Checks all output so far: no dialog line was ever shown to this player.
        assertTrue(server.output().stream().noneMatch(l -> l.startsWith("Alice [dialog]")));
        send("Alice /register hunter22 hunter22", "Alice .*Registered and logged in");
        send("quit Alice", "Alice left the game");
        send("join Alice protocol=771", "Alice \\[dialog\\] == Log in ==");
    }

    @Test
    void bedrockPlayerAnswersForms() throws Exception {
        start();
        send("join Alice bedrock", "Alice \\[form\\] == Register ==");
        server.awaitLine("Alice \\[form\\] input: Repeat password");
        // The form fails on mismatched passwords. The player leaves and joins again to get a new
        // form.
        send("form Alice hunter22 hunter23", "Alice .*The passwords do not match\\.");
        send("quit Alice", "Alice left the game");
        send("join Alice bedrock", "Alice \\[form\\] == Register ==");
        send("form Alice hunter22 hunter22", "Alice .*Registered and logged in");
        send("quit Alice", "Alice left the game");
        send("join Alice bedrock", "Alice \\[form\\] == Log in ==");
        send("form Alice hunter22", "Alice .*Logged in\\. Welcome back, Alice!");
        long now = System.currentTimeMillis() / 1000;
        // Setup uses the current step, so the later login must use the next step's code to avoid
        // one already spent.
        String secret = setUpTotp("Alice", now);
        send("quit Alice", "Alice left the game");
        send("join Alice bedrock", "Alice \\[form\\] == Log in ==");
        send("form Alice hunter22", "Alice \\[form\\] == Two-factor check ==");
        send("form Alice " + CoreTestBase.totp(secret, now + 30), "Alice .*Logged in\\. Welcome back, Alice!");
    }

    /** Turns on 2FA for the logged-in {@code name}, confirmed with the code of {@code epochSeconds}; returns the secret. */
    private String setUpTotp(String name, long epochSeconds) throws Exception {
        // send returns the matched line, and the secret is the word after "Secret: ".
        Matcher secret = Pattern.compile("Secret: (\\w+)").matcher(send(name + " /2fa setup", name + " Secret: "));
        assertTrue(secret.find());
        send(name + " /2fa confirm " + CoreTestBase.totp(secret.group(1), epochSeconds), name + " .*Two-factor authentication is on");
        return secret.group(1);
    }

    @Test
    void sessionResumesOnlyFromTheSameAddress() throws Exception {
        // Sessions let a returning player skip the prompt when joining from the same address.
        start("sessions.enabled=true");
        send("join Alice", "Alice \\[dialog\\] == Register ==");
        send("dialog Alice justlogin:register password=hunter22", "Alice .*Registered and logged in\\.");
        send("quit Alice", "Alice left the game");
        send("join Alice", "Alice .*Welcome back! Your session was resumed\\.");
        send("quit Alice", "Alice left the game");
        // A new address gets the login dialog instead of a resumed session.
        send("join Alice ip=192.0.2.7", "Alice \\[dialog\\] == Log in ==");
        send("dialog Alice justlogin:login password=hunter22", "Alice .*Logged in\\.");
        send("quit Alice", "Alice left the game");
        // A forced password change is never skipped by a session.
        send("/jl forcepw Alice true", "\\[console\\] .*Password change required for Alice: true");
        // A session from this address would match, yet the forced change still leads to the login
        // dialog.
        send("join Alice ip=192.0.2.7", "Alice \\[dialog\\] == Log in ==");
    }
}
