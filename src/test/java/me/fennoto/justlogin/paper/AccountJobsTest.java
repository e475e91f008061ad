/*
 * Drives the plugin through PluginTest's scripted server. send writes a console-style line (a
 * player's chat or command prefixed by the name, or a server action such as join) and returns the
 * output line that matches the given regex. awaitLine waits for further lines, and storedAccount
 * reads the account back from storage. Every test here uses the command login UI, and most begin
 * with a registered, logged-in player. Helpers pull values out of output lines (the TOTP secret,
 * backup codes, captcha codes) so that later steps can send them back, and they build signed proxy
 * messages that log a player in the way the proxy would.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.core.CoreTestBase;
import me.fennoto.justlogin.core.crypto.ProxyTokenSigner;
import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.paper.auth.PaperAuthCoordinator;

/** The player's own account commands: logout, password change, unregister, 2FA, captcha, premium. */
class AccountJobsTest extends PluginTest {

    /**
     * Returns capture group 1 of the first match in the line. If nothing matches, the assertion
     * fails with the line as its message.
     */
    private String group(String line, String regex) {
        Matcher m = Pattern.compile(regex).matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    /** The code an authenticator shows {@code ahead} steps from now. */
    private static String totp(String base32Secret, int ahead) throws Exception {
        // Uses the wall clock in seconds plus ahead steps of 30 s; for example, ahead 1 at 1000 s
        // gives the code for 1030 s.
        return CoreTestBase.totp(base32Secret, System.currentTimeMillis() / 1000 + ahead * 30L);
    }

    /**
     * Logs out first, so the reply to the new login (success or a 2FA prompt) can be checked.
     */
    private void relogin(String password, String expected) {
        send("Alice /logout", "Alice .*logged out");
        send("Alice /login " + password, expected);
    }

    @Test
    void logout() throws Exception {
        start("login.ui=command");
        joinRegistered("Alice", "hunter22");
        send("Alice /logout", "Alice .*You have been logged out\\.");
        server.awaitLine("Alice .*Log in with /login");
        // While logged out, /logout itself is cancelled, as the harness's [command] cancelled line
        // shows.
        send("Alice /logout", "Alice \\[command\\] cancelled");
        send("Alice /login hunter22", "Alice .*Logged in\\.");
    }

    @Test
    void changePasswordAlsoWhenForcedByAnAdmin() throws Exception {
        start("login.ui=command");
        joinRegistered("Alice", "hunter22");
        send("Alice /changepassword wrongpass newpass99", "Alice .*Wrong password\\.");
        // /changepass and /cp are aliases of /changepassword, and a new password needs at least 8
        // characters.
        send("Alice /changepass hunter22 short", "Alice .*at least 8");
        send("Alice /cp hunter22 newpass99", "Alice .*Your password has been changed\\.");

        // The console sets the flag and the online player is told at once; until the password is
        // changed, their chat is cancelled.
        send("/jl forcepw Alice true", "Alice .*An admin requires you to change your password");
        server.awaitLine("Alice .*You must set a new password");
        assertTrue(storedAccount("Alice").forcePasswordChange());
        send("Alice chat hello", "Alice \\[chat\\] cancelled");
        // The forced change takes the current password, then logs the player in and clears the
        // flag.
        send("Alice /changepassword newpass99 forced999", "Alice .*Your password has been changed\\.");
        server.awaitLine("Alice .*Logged in\\.");
        assertFalse(storedAccount("Alice").forcePasswordChange());
        relogin("forced999", "Alice .*Logged in\\.");
    }

    @Test
    void unregister() throws Exception {
        start("login.ui=command");
        joinRegistered("Alice", "hunter22");
        send("Alice /unregister wrongpass", "Alice .*Wrong password\\.");
        send("Alice /unregister hunter22", "Alice \\[kicked\\] Your account has been deleted\\.");
        assertNull(storedAccount("Alice"));
    }

    @Test
    void twoFactorSetupVerifyBackupCodesAndDisable() throws Exception {
        start("login.ui=command");
        joinRegistered("Alice", "hunter22");
        // The secret is 32 Base32 characters (A–Z and 2–7), read from the setup reply.
        String secret = group(send("Alice /2fa setup", "Alice .*Secret: "), "Secret: ([A-Z2-7]{32})");
        send("Alice /2fa confirm 000000", "Alice .*Invalid code\\.");
        // The code for the current step confirms setup, and eight backup codes follow, one per
        // line after " - ".
        send("Alice /2fa confirm " + totp(secret, 0), "Alice .*Two-factor authentication is on");
        List<String> backup = new ArrayList<>();
        for (int i = 0; i < 8; i++) backup.add(group(server.awaitLine("Alice .* - "), " - (\\S+)"));
        assertTrue(storedAccount("Alice").hasTotp());

        relogin("hunter22", "Alice .*/2fa verify");
        // ahead 1 skips the step already spent on confirming, which would be refused as a replay.
        send("Alice /2fa verify " + totp(secret, 1), "Alice .*Logged in\\.");
        relogin("hunter22", "Alice .*/2fa verify");
        send("Alice /2fa verify " + backup.get(0), "Alice .*Logged in\\.");
        relogin("hunter22", "Alice .*/2fa verify");
        // Backup codes are single use: the first fails on reuse and the second still works.
        send("Alice /2fa verify " + backup.get(0), "Alice .*Invalid code\\.");
        send("Alice /2fa verify " + backup.get(1), "Alice .*Logged in\\.");

        // Disabling 2FA accepts a backup code in place of a TOTP code.
        send("Alice /2fa disable " + backup.get(2), "Alice .*Two-factor authentication is off\\.");
        assertFalse(storedAccount("Alice").hasTotp());
        relogin("hunter22", "Alice .*Logged in\\.");
    }

    @Test
    void captchaOnRegisterAndAfterFailedLogins() throws Exception {
        // The captcha is required at registration and again after two failed logins.
        start("login.ui=command", "captcha.require-on-register=true", "captcha.trigger-after-failures=2");
        String code = group(send("join Alice", "Alice .*/captcha "), "/captcha (\\w+)");
        // Registering before solving repeats the same captcha code instead of registering.
        send("Alice /register hunter22 hunter22", "Alice .*/captcha " + code);
        send("Alice /captcha WRONG", "Alice .*Wrong captcha");
        // The lowercase answer is accepted, so the captcha check ignores case.
        send("Alice /captcha " + code.toLowerCase(), "Alice .*Captcha solved");
        server.awaitLine("Alice .*Register with");
        send("Alice /register hunter22 hunter22", "Alice .*Registered");

        send("Alice /logout", "Alice .*logged out");
        send("Alice /login wrongpass", "Alice .*Wrong password\\.");
        // The first wrong password only reports the error. The second reaches the trigger of two,
        // shows a captcha, and the captcha then blocks even the right password until it is solved.
        code = group(send("Alice /login wrongpass", "Alice .*/captcha "), "/captcha (\\w+)");
        send("Alice /login hunter22", "Alice .*/captcha " + code);
        send("Alice /captcha " + code, "Alice .*Captcha solved");
        send("Alice /login hunter22", "Alice .*Logged in\\.");
    }

    private void startBehindAProxy() throws Exception {
        // Velocity proxy mode with a shared secret; require-forwarding-config is turned off.
        start("login.ui=command", "proxy.enabled=true", "proxy.mode=velocity",
                "proxy.shared-secret=0123456789abcdef-test", "proxy.require-forwarding-config=false");
    }

    @Test
    void premiumAndCrackedBehindAProxy() throws Exception {
        startBehindAProxy();
        assertFalse(server.server().getOnlineMode());
        joinRegistered("Alice", "hunter22");
        send("Alice /premium", "Alice .*Premium requested");
        assertTrue(storedAccount("Alice").premiumPending());
        // /cracked with a password is refused while the account already has one. Without an
        // argument, it clears both premium and pending.
        send("Alice /cracked newpass99", "Alice .*already has a password");
        send("Alice /cracked", "Alice .*now logs in with a password");
        assertFalse(storedAccount("Alice").premiumPending() || Boolean.TRUE.equals(storedAccount("Alice").premium()));

        server.server().setOnlineMode(true);
        send("Alice /premium", "Alice .*runs in online mode");
    }

    /** The signed "logged in by the proxy" message for Alice's account, as the proxy sends it. */
    private String proxyAuthOk(long id) {
        // Signs an AUTH_OK token with the plugin's own proxy signer for the account id, the
        // lowercase name and the offline UUID at the current time. The player line sends it
        // Base64-encoded on the justlogin:auth channel.
        byte[] token = ((JustLogin) server.plugin()).context().proxySigner().sign(ProxyTokenSigner.MessageType.AUTH_OK,
                id, "alice", PaperAuthCoordinator.offlineUuid("Alice"), System.currentTimeMillis());
        return "message Alice justlogin:auth " + Base64.getEncoder().encodeToString(token);
    }

    /** A premium account without a password (as premium auto-registration leaves it), logged in by the proxy. */
    @Test
    void passwordlessPremiumAccountLogsOutByKickAndGoesCrackedWithAPassword() throws Exception {
        startBehindAProxy();
        // Creates a premium account with no password hash (NONE) whose game UUID is Alice's
        // offline UUID, the same UUID the proxy token names.
        long id = ((JustLogin) server.plugin()).context().accounts().createAccount("alice", "Alice",
                PaperAuthCoordinator.offlineUuid("Alice"), UUID.randomUUID(), null, HashAlgorithm.NONE, true, false,
                System.currentTimeMillis(), null).join().id();
        send("join Alice", "Alice joined the game");
        send(proxyAuthOk(id), "Alice .*Logged in automatically");
        // With no password to log back in with, /logout kicks the player instead of returning to
        // the login prompt.
        send("Alice /logout", "Alice \\[kicked\\] You have been logged out\\.");

        send("join Alice", "Alice joined the game");
        send(proxyAuthOk(id), "Alice .*Logged in automatically");
        // A password-less account cannot go cracked without a password; giving one sets it and
        // drops confirmed premium.
        send("Alice /cracked", "Alice .*Set a password first");
        send("Alice /cracked newpass99", "Alice .*now logs in with a password");
        assertTrue(storedAccount("Alice").hasPassword() && !storedAccount("Alice").isPremiumConfirmed());
    }
}
