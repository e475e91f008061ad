/*
 * Drives the authentication service end to end through helpers inherited from CoreTestBase:
 * register, login and totp, the auth, accounts and audit fields, and a millisecond clock. Each
 * test registers its own account, then follows one flow and asserts the Status of every step. The
 * flows are plain login, the failure backoff, two-factor setup with replay and backup codes, and a
 * password change followed by unregistration with its audit trail. Tests advance the clock by hand
 * to get past the backoff and to reach the next TOTP step. A subclass can override dbConfig to run
 * the same tests on another database.
 */
package me.fennoto.justlogin.core.service;

import static me.fennoto.justlogin.core.service.AuthService.Status.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.fennoto.justlogin.core.CoreTestBase;
import me.fennoto.justlogin.core.model.AuditEntry;

import org.junit.jupiter.api.Test;

class AuthFlowTest extends CoreTestBase {

    @Test
    void registerThenLogin() {
        assertEquals(SUCCESS, register("Steve", PW));
        // Names are compared without case, so "steve" collides with the "Steve" registered above
        // even though the password differs.
        assertEquals(ALREADY_REGISTERED, register("steve", "another-pass-9"));
        assertEquals(SUCCESS, login("Steve", PW));
    }

    @Test
    void wrongPasswordsRunIntoTheRateLimit() {
        register("Steve", PW);
        // The third failure starts a one-second backoff, which refuses even the right password.
        for (int i = 0; i < 3; i++) {
            assertEquals(INVALID_CREDENTIALS, login("Steve", "wrong-horse-1"));
        }
        assertEquals(RATE_LIMITED, login("Steve", PW));
        // Moving the clock 2_000 ms, twice the one-second backoff, lets the right password through
        // again.
        clock.addAndGet(2_000);
        assertEquals(SUCCESS, login("Steve", PW));
    }

    @Test
    void twoFactorSetupVerifyAndBackupCode() throws Exception {
        register("Steve", PW);
        AuthService.TotpSetupData setup = auth.beginTotpSetup("Steve").join();
        String secret = setup.base32Secret();
        // The otpauth URI carries the issuer JustLogin, the account name and the same Base32
        // secret that is returned separately.
        assertTrue(setup.otpauthUri().startsWith("otpauth://totp/JustLogin:Steve?secret=" + secret));
        // TOTP works in seconds since the epoch, so the millisecond clock is divided by 1000.
        long now = clock.get() / 1000;
        AuthService.TotpConfirmResult confirmed =
                auth.confirmTotpSetup("Steve", secret, totp(secret, now), "Steve").join();
        assertEquals(SUCCESS, confirmed.status());
        // Once 2FA is confirmed, the right password alone only reaches NEEDS_2FA.
        assertEquals(NEEDS_2FA, login("Steve", PW));

        // The step spent on confirming cannot log in again; the next step can.
        assertEquals(INVALID_CODE, verify(totp(secret, now)));
        clock.addAndGet(30_000);
        // now + 30 is the next 30-second step, which matches the 30_000 ms advance above.
        assertEquals(SUCCESS, verify(totp(secret, now + 30)));

        String backup = confirmed.backupCodes().getFirst();
        assertEquals(SUCCESS, verify(backup));
        // Each backup code works once, so a second use of the same code gives INVALID_CODE.
        assertEquals(INVALID_CODE, verify(backup));
    }

    @Test
    void changePasswordThenUnregister() {
        String newPw = "battery-staple-8";
        register("Steve", PW);
        assertEquals(SUCCESS, auth.changePassword("Steve", PW.toCharArray(), newPw.toCharArray(), IP, "Steve", false)
                .join().status());
        assertEquals(INVALID_CREDENTIALS, login("Steve", PW));
        assertEquals(SUCCESS, login("Steve", newPw));

        assertEquals(SUCCESS, auth.unregister("Steve", newPw.toCharArray(), IP, "Steve").join().status());
        assertTrue(accounts.findByNameLower("steve").join().isEmpty());
        // recent lists the newest entry first, so the actions appear in the reverse order of the
        // calls.
        assertEquals(List.of("UNREGISTER", "CHANGE_PASSWORD", "REGISTER"),
                audit.recent(10).join().stream().map(AuditEntry::action).toList());
    }

    /**
     * Verifies a code for Steve's pending login from the fixed IP and keeps only the status.
     */
    private AuthService.Status verify(String code) {
        return auth.verifyTotp("Steve", code, IP).join().status();
    }
}
