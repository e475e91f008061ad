/*
 * Tests e-mail address setup, removal and password recovery against a real SMTP server run by
 * GreenMail on loopback. Before each test, startMail starts the mail server on a free port, starts
 * the plugin pointed at it with plain SMTP, and registers one player. code(n) waits for the nth
 * message and pulls the eight-character code out of its body. storedAddress writes a confirmed
 * address straight into the account store, so tests can start from that state without the
 * confirmation mail and its cooldown.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** E-mail recovery against GreenMail as the SMTP server on loopback. */
class EmailJobsTest extends PluginTest {

    /**
     * Group 1 is the eight upper-case letters or digits that follow "code: " in the mail body.
     */
    private static final Pattern CODE = Pattern.compile("code: ([A-Z0-9]{8})");

    private GreenMail mail;

    @BeforeEach
    void startMail() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, bound to loopback only.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        // The plugin starts only after the mail server, because its port is known only once the
        // server is running.
        start("login.ui=command", "email.enabled=true", "email.smtp.host=127.0.0.1",
                "email.smtp.port=" + mail.getSmtp().getPort(), "email.smtp.security=NONE");
        joinRegistered("Alice", "hunter22");
    }

    @AfterEach
    void stopMail() {
        mail.stop();
    }

    /** Waits for mail number {@code n} (1-based) and returns the code in it. */
    private String code(int n) {
        // The wait is capped at 10 seconds. If fewer than n mails have arrived by then, it returns
        // false and the test fails.
        assertTrue(mail.waitForIncomingEmail(10_000, n));
        // Mail numbers start at 1 and the array index at 0, so mail 1 is element 0.
        MimeMessage m = mail.getReceivedMessages()[n - 1];
        Matcher matcher = CODE.matcher(GreenMailUtil.getBody(m));
        // The body is the failure message, so a missing code shows what was actually sent.
        assertTrue(matcher.find(), GreenMailUtil.getBody(m));
        return matcher.group(1);
    }

    /** Stores a confirmed address the way /email confirm leaves it, without the mail's cooldown. */
    private void storedAddress() {
        ((JustLogin) server.plugin()).context().accounts()
                .setEmail(storedAccount("Alice").id(), "alice@example.com", System.currentTimeMillis()).join();
    }

    @Test
    void setThenConfirm() throws Exception {
        // Setting an address needs the account password. The reply masks the local part of the
        // address.
        send("Alice /email set alice@example.com hunter22", "Alice .*code was sent to a\\*\\*\\*@example\\.com");
        String code = code(1);
        assertEquals("alice@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // The address is stored only after the code is confirmed, not when the mail is sent.
        assertNull(storedAccount("Alice").email());
        send("Alice /email confirm " + code, "Alice .*Your email address is confirmed\\.");
        assertEquals("alice@example.com", storedAccount("Alice").email());
    }

    @Test
    void clear() {
        storedAddress();
        send("Alice /email clear", "Alice .*Your email address was removed\\.");
        assertNull(storedAccount("Alice").email());
    }

    @Test
    void clearAfterARenameIsNotReportedAsDone() {
        storedAddress();
        send("/jl rename Alice Alicia", "Renamed Alice to Alicia");
        // After the rename the old name has no account, so the clear is refused. The address stays
        // on the renamed account.
        send("Alice /email clear", "Alice .*This name is not registered yet\\.");
        assertEquals("alice@example.com", storedAccount("Alicia").email());
    }

    @Test
    void recoverThenLogInWithTheNewPassword() {
        storedAddress();
        // Leaving and joining again puts the player back at the login prompt, so recovery is tried
        // while logged out.
        send("quit Alice", "Alice left");
        send("join Alice", "Alice .*/login");
        send("Alice /email recover Alice", "Alice .*a recovery code was sent");
        // The second recover form takes the code and the new password together.
        send("Alice /email recover Alice " + code(1) + " sunrise77", "Alice .*Your password was reset\\.");
        send("Alice /login hunter22", "Alice .*Wrong password\\.");
        send("Alice /login sunrise77", "Alice .*Logged in\\. Welcome back, Alice!");
    }

    @Test
    void aSecondMailWithinTheCooldownIsRefused() {
        storedAddress();
        send("/email recover Alice", "\\[console\\] .*a recovery code was sent");
        code(1);
        // The pattern accepts a remaining wait of 110 to 129 seconds.
        send("/email recover Alice", "\\[console\\] .*Please wait 1[12]\\d seconds");
        // The cooldown blocks a different kind of mail too, so exactly one message is ever sent.
        send("Alice /email set alice@example.org hunter22", "Alice .*Please wait \\d+ seconds");
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    void anInvalidAddressIsRefused() {
        // This address is refused before anything is sent or stored.
        send("Alice /email set alice@localhost hunter22", "Alice .*That email address is not valid\\.");
        assertEquals(0, mail.getReceivedMessages().length);
        assertNull(storedAccount("Alice").email());
    }

    @Test
    void wrongAndSpentCodesAreRefused() {
        storedAddress();
        // A code is refused when no code has been issued yet.
        send("Alice /email confirm ABCDEFGH", "Alice .*Invalid or expired code\\.");
        send("/email recover Alice", "\\[console\\] .*a recovery code was sent");
        String code = code(1);
        send("/email recover Alice ABCDEFGH sunrise77", "\\[console\\] .*Invalid or expired code\\.");
        send("/email recover Alice " + code + " sunrise77", "\\[console\\] .*Your password was reset\\.");
        // A code is spent once it is used, so reusing it fails.
        send("/email recover Alice " + code + " moonrise77", "\\[console\\] .*Invalid or expired code\\.");
        // A password reset leaves the stored address as it was.
        assertEquals("alice@example.com", storedAccount("Alice").email());
    }

    @Test
    void anUnreachableMailServerIsReported() {
        storedAddress();
        // With SMTP down the send fails, and no recovery code hash is left on the account.
        mail.stop();
        send("Alice /email recover Alice", "Alice .*The email could not be sent\\.");
        assertNull(storedAccount("Alice").recoveryCodeHash());
    }
}
