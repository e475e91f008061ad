/*
 * Checks the admin command tree from the console and from players, mostly by matching output lines
 * and then reading the stored account. When a test needs no live player, accounts are created
 * straight in the plugin's AccountStore; otherwise a player joins and registers, and the op and
 * perm console lines grant the rights that player needs. Help output is collected as a card: all
 * lines from the output size before the command up to the box corner that closes it, joined into
 * one string for contains checks.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import me.fennoto.justlogin.core.model.HashAlgorithm;
import me.fennoto.justlogin.core.storage.AccountStore;

/** The /justlogin (/jl, /auth) admin commands and the account browser, as an operator or the console drives them. */
class AdminJobsTest extends PluginTest {

    /**
     * The plugin's own account store, reached through its context, so setup does not go through
     * the commands under test.
     */
    private AccountStore store() {
        return ((JustLogin) server.plugin()).context().accounts();
    }

    /** A password-less account made straight in the store (admin jobs need no password). */
    private void createAccount(String name, Boolean premium) {
        // Stores the lowercase key, the display name, a random UUID, no hash (NONE) and the given
        // premium flag. A null premium shows in /jl status as premium null.
        store().createAccount(name.toLowerCase(), name, UUID.randomUUID(), null, null, HashAlgorithm.NONE,
                premium, false, System.currentTimeMillis(), null).join();
    }

    private void setTotp(String name) {
        // Any stored secret makes hasTotp true, which is all that the reset and merge tests check.
        store().setTotpSecret(storedAccount(name).id(), "secret", -1L, System.currentTimeMillis()).join();
    }

    /** Sends a help line and returns everything printed up to the card's closing line. */
    private String card(String line) {
        // Remembers where output stood before sending, so that only this command's lines are
        // joined.
        int from = server.output().size();
        // "└ " is the card's bottom corner, so send returns only after the whole card is printed.
        send(line, "└ ");
        List<String> out = server.output();
        return String.join("\n", out.subList(from, out.size()));
    }

    private void opAlice() {
        joinRegistered("Alice", "hunter22");
        send("op Alice", "Made Alice a server operator");
    }

    @Test
    void helpPagesTopicsAndCardOnPartialInput() throws Exception {
        start("login.ui=command");
        String page1 = card("/jl help");
        // For the console, page 1 of 3 lists the player commands and a next-page link.
        assertTrue(page1.contains("help 1/3") && page1.contains("/login <password>") && page1.contains("Next »"), page1);
        // A page past the end (99) gives the last page, 3/3.
        String last = card("/auth help 99");
        assertTrue(last.contains("help 3/3") && last.contains("/jl merge <source> <target>"), last);
        // "?" is an alias of help and takes a topic.
        String topic = card("/jl ? status");
        assertTrue(topic.contains("┌ /jl status") && topic.contains("Syntax: /jl status <player>"), topic);
        send("/jl help nonsense", "No help found for nonsense\\.");
        // A subcommand with missing arguments prints its help card, syntax included.
        assertTrue(card("/jl rename Bob").contains("Syntax: /jl rename <old-name> <new-name>"));

        send("join Bob", "Bob .*/register");
        // A player who has not logged in sees a short card without account commands such as
        // /logout.
        String preAuth = card("Bob /jl");
        assertTrue(preAuth.contains("log in to see all commands") && !preAuth.contains("/logout"), preAuth);
    }

    @Test
    void helpShowsOnlyPermittedCommandsAndMarksDisabledFeatures() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        // Bob lacks the status permission, so the command rejects its argument.
        send("Bob /jl status Bob", "Bob Incorrect argument");
        // Without admin rights there are only two pages, so page 3 gives 2/2.
        assertTrue(card("Bob /jl help 3").contains("help 2/2"));
        // Commands of a disabled feature are still listed, marked "(email is off)".
        send("Bob /jl help 2", "Bob .*/email set <address> <password> \\(email is off\\)");

        send("perm Bob justlogin.admin.status", "Gave Bob");
        // Granting only the status permission adds a third page with that command. reload stays
        // hidden, and its help topic is unknown.
        String admin = card("Bob /jl help 3");
        assertTrue(admin.contains("help 3/3") && admin.contains("▸ /jl status <player>"), admin);
        assertFalse(admin.contains("/jl reload"), admin);
        send("Bob /jl help reload", "No help found for reload\\.");
        // Tab completion after "/jl " offers exactly ?, help and status, the subcommands Bob may
        // use.
        send("tab Bob /jl ", "Bob \\[suggestions\\] \\?, help, status$");
    }

    @Test
    void reloadRereadsTheConfiguration() throws Exception {
        start("login.ui=command");
        send("/jl help 2", "/email clear +\\(email is off\\)");
        // Edits config.yml on disk, after which /jl reload must pick up email.enabled=true.
        File file = dir.resolve("plugins/JustLogin/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("email.enabled", true);
        config.save(file);
        send("/jl reload", "\\[console\\] .*Configuration and messages reloaded\\.");
        assertFalse(card("/jl help 2").contains("(email is off)"));
    }

    @Test
    void statusShowsTheAccountAndLiveState() throws Exception {
        start("login.ui=command");
        opAlice();
        send("Alice /jl status alice", "Alice .*Account of Alice:");
        // A freshly registered account shows ARGON2ID as its hash and null premium.
        server.awaitLine("Alice id 1, uuid .*, hash ARGON2ID, premium null \\(pending false\\), 2FA false,"
                + " must change password false, state AUTHENTICATED");
        send("quit Alice", "Alice left the game");
        // After the quit, the live state is OFFLINE, and the lookup ignores case ("alice" above,
        // "Alice" here).
        send("/jl status Alice", "\\[console\\] id 1, .* state OFFLINE");
        send("/jl status Nobody", "No account named Nobody\\.");
    }

    @Test
    void auditListsTheLatestEntries() throws Exception {
        start("login.ui=command");
        send("/jl audit", "The audit log is empty\\.");
        joinRegistered("Alice", "hunter22");
        send("/jl forcepw Alice false", "Password change required for Alice: false\\.");
        send("/jl audit", "Recent audit log:");
        // Entries print newest first: the console's FORCE_PW_CHANGE with its detail comes before
        // Alice's REGISTER, whose detail is "-". Each line starts with two two-digit date fields
        // and a time.
        server.awaitLine("\\[console\\] \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d CONSOLE FORCE_PW_CHANGE alice force=false");
        server.awaitLine("Alice REGISTER alice -");
        // With a limit of 1 only the newest entry is printed. The status command after it marks
        // the end, so the check covers everything that /jl audit 1 printed.
        int from = server.output().size();
        send("/jl audit 1", "FORCE_PW_CHANGE");
        send("/jl status Nobody", "No account named");
        assertTrue(server.output().subList(from, server.output().size()).stream().noneMatch(l -> l.contains("REGISTER")));
    }

    @Test
    void unregisterDeletesTheAccountAndKicksThePlayer() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        send("/jl unregister Bob", "The account of Bob was deleted\\.");
        // Deleting the account also kicks the player who is online.
        server.awaitLine("Bob \\[kicked\\] Your account has been deleted\\.");
        assertNull(storedAccount("Bob"));
        send("/jl unregister Bob", "No account named Bob\\.");
    }

    @Test
    void changePasswordSetsANewPassword() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        // Admin password changes keep the same 8-character minimum.
        send("/jl changepass Bob short", "at least 8 characters");
        send("/jl changepassword Bob newpass99", "The password of Bob was changed\\.");
        send("Bob /logout", "Bob .*logged out");
        send("Bob /login hunter22", "Bob .*Wrong password");
        send("Bob /login newpass99", "Bob .*Logged in\\.");
        send("/jl changepass Nobody newpass99", "No account named Nobody\\.");
    }

    @Test
    void forceChangePasswordPromptsTheOnlinePlayer() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        send("/jl forcechangepassword Bob true", "Password change required for Bob: true\\.");
        server.awaitLine("Bob .*You must set a new password");
        assertTrue(storedAccount("Bob").forcePasswordChange());
        send("/jl forcepw Bob false", "Password change required for Bob: false\\.");
        assertFalse(storedAccount("Bob").forcePasswordChange());
        send("/jl forcepw Nobody true", "No account named Nobody\\.");
    }

    @Test
    void reset2faRemovesTwoFactor() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        setTotp("Bob");
        send("/jl reset2fa Bob", "Two-factor authentication of Bob was removed\\.");
        assertFalse(storedAccount("Bob").hasTotp());
        send("/jl reset2fa Nobody", "No account named Nobody\\.");
    }

    @Test
    void setPremiumStoresTheFlag() throws Exception {
        start("login.ui=command");
        joinRegistered("Bob", "hunter22");
        send("/jl setpremium Bob true", "Premium for Bob: true\\.");
        assertEquals(Boolean.TRUE, storedAccount("Bob").premium());
        send("/jl setpremium Bob false", "Premium for Bob: false\\.");
        assertEquals(Boolean.FALSE, storedAccount("Bob").premium());
        // Without the boolean, setpremium prints its help card.
        send("/jl setpremium Bob", "┌ /jl setpremium");
    }

    @Test
    void renameMovesTheAccountToTheNewName() throws Exception {
        start("login.ui=command");
        createAccount("Alice", null);
        createAccount("Bob", null);
        send("/jl rename Bob Robert", "Renamed Bob to Robert\\.");
        // Renaming moves the lowercase key, so the old name finds nothing and the new key holds
        // the new display name.
        assertNull(storedAccount("Bob"));
        assertEquals("Robert", storedAccount("robert").lastName());
        // Renaming onto an existing name or onto a disallowed name is refused.
        send("/jl rename Robert Alice", "An account named Alice already exists\\.");
        send("/jl rename Robert bad-name!", "Your username is not allowed");
        send("/jl rename Nobody Someone", "No account named Nobody\\.");
    }

    @Test
    void mergeAbsorbsTheSourceAccount() throws Exception {
        start("login.ui=command");
        joinRegistered("Alice", "hunter22");
        createAccount("Bob", true);
        setTotp("Bob");
        // Bob's premium flag and 2FA move to Alice, Alice's password stays, and Bob's account is
        // deleted.
        send("/jl merge Bob Alice", "Merged Bob into Alice\\.");
        assertNull(storedAccount("Bob"));
        assertTrue(storedAccount("Alice").hasTotp() && storedAccount("Alice").hasPassword() && storedAccount("Alice").isPremiumConfirmed());
        // Names are compared without case, so Alice and alice are the same account.
        send("/jl merge Alice alice", "An account cannot be merged into itself\\.");
        // Repeating the merge fails because the source is gone.
        send("/jl merge Bob Alice", "Bob or Alice has no account\\.");
    }

    @Test
    void guiBrowsesFiltersAndActsOnAccounts() throws Exception {
        start("login.ui=command");
        opAlice();
        // Alice (id 1) plus P1–P44 fill slots 0–44 of page 1, so P45 starts page 2; the bottom
        // row, 45–53, holds the controls. Only P1 is premium.
        for (int i = 1; i <= 45; i++) createAccount("P" + i, i == 1 ? Boolean.TRUE : null);
        // The console cannot open an inventory.
        send("/jl gui", "Only players can use this command\\.");

        send("Alice /jl gui", "Alice \\[inventory\\] Accounts \\(1/2\\)");
        server.awaitLine("Alice \\[inventory\\] 0: IRON_INGOT \"Alice\" \\[ID: 1 \\| State: AUTHENTICATED");
        server.awaitLine("Alice \\[inventory\\] 53: ARROW \"Next page\"");
        send("click Alice 53", "Accounts \\(2/2\\)");
        server.awaitLine("Alice \\[inventory\\] 0: IRON_INGOT \"P45\"");
        server.awaitLine("Alice \\[inventory\\] 45: ARROW \"Previous page\"");
        send("click Alice 45", "Accounts \\(1/2\\)");

        // Slot 47 cycles the filter: premium, cracked, two-factor on, then back to all accounts.
        // Under premium, P1 is first and shown as an emerald.
        send("click Alice 47", "Alice \\[inventory\\] 0: EMERALD \"P1\"");
        server.awaitLine("Alice \\[inventory\\] 47: HOPPER \"Filter: premium\"");
        for (String filter : List.of("cracked", "two-factor on", "all accounts")) {
            send("click Alice 47", "Alice \\[inventory\\] 47: HOPPER \"Filter: " + filter + "\"");
        }
        // With all accounts shown again, slot 2 is P2. A left click sets its forced password
        // change and redraws it as redstone; a right click on slot 0 prints Alice's status.
        send("click Alice 2", "Password change required for P2: true\\.");
        server.awaitLine("Alice \\[inventory\\] 2: REDSTONE \"P2\"");
        assertTrue(storedAccount("P2").forcePasswordChange());
        send("click Alice 0 right", "Alice .*Account of Alice:");
        server.awaitLine("Alice id 1, .* state AUTHENTICATED");
        // Slot 51 brings back the Accounts (1/2) title, and slot 52 closes the inventory.
        send("click Alice 51", "Accounts \\(1/2\\)");
        send("click Alice 52", "Alice \\[inventory closed\\]");
        // A page past the last, 9, opens page 2/2.
        send("Alice /jl gui 9", "Alice \\[inventory\\] Accounts \\(2/2\\)");
        server.awaitLine("Alice \\[inventory\\] 0: IRON_INGOT \"P45\"");
    }
}
