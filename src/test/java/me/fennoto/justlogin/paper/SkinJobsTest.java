/*
 * Checks /skin, /jl skin and the skins applied at join, using a profiles file with two premium
 * entries that carry texture values and signatures. startWithProfiles writes that file before
 * start and always puts login.ui=command first among the overrides. assertTextures polls the live
 * player profile, because a skin change may show up only after the command's reply.
 */
package me.fennoto.justlogin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** /skin, /jl skin and the skins applied at join, against the Mojang stand-in's profiles file. */
class SkinJobsTest extends PluginTest {
    /**
     * The value/signature pairs in the form assertTextures produces, matching the entries written
     * to the profiles file.
     */
    private static final String PAINTER = "painter-value/painter-sig";
    private static final String ALICE = "alice-value/alice-sig";

    /** Painter and Alice are premium profiles with skins; logins are by command. */
    private void startWithProfiles(String... overrides) throws Exception {
        Files.writeString(dir.resolve("mojang-profiles.yml"), """
                Painter:
                  uuid: 11111111-2222-3333-4444-555555555555
                  textures: painter-value
                  signature: painter-sig
                Alice:
                  uuid: 66666666777788889999aaaaaaaaaaaa
                  textures: alice-value
                  signature: alice-sig
                """);
        // start applies the overrides in order, so a caller's own login.ui override would replace
        // the command UI.
        start(Stream.concat(Stream.of("login.ui=command"), Stream.of(overrides)).toArray(String[]::new));
    }

    /** The player's textures property as value/signature, "none" without one; waits for a live change. */
    private void assertTextures(String name, String expected) throws InterruptedException {
        String actual = null;
        // Reads up to 100 times with a 20 ms sleep after each read, about two seconds in all, and
        // stops as soon as the value matches. No sleep runs before the first read.
        for (int i = 0; i < 100 && !expected.equals(actual); i++, Thread.sleep(20)) {
            // Joins every textures property into one string; an empty result is reported as
            // "none".
            actual = server.server().player(name).getPlayerProfile().getProperties().stream()
                    .filter(p -> p.getName().equals("textures"))
                    .map(p -> p.getValue() + "/" + p.getSignature())
                    .collect(Collectors.collectingAndThen(Collectors.joining(), s -> s.isEmpty() ? "none" : s));
        }
        // actual holds the last read, so a failure shows what the player had at the end of
        // polling.
        assertEquals(expected, actual, name + "'s textures");
    }

    @Test
    void skinIsSetStoredAndReappliedAtTheNextJoin() throws Exception {
        startWithProfiles();
        joinRegistered("Bob", "hunter22");
        // Bob has no entry in the profiles file, so he joins with no textures.
        assertTextures("Bob", "none");
        send("Bob /skin Painter", "Bob .*Your skin is now the skin of Painter\\.");
        assertTextures("Bob", PAINTER);
        assertEquals("Painter", storedAccount("Bob").skinOwner());

        send("quit Bob", "Bob left the game");
        send("join Bob", "Bob .*/login");
        // The stored owner is applied at join, before Bob has logged in again.
        assertTextures("Bob", PAINTER);
    }

    @Test
    void resetRestoresTheDefaultSkinByNameAndClearLeavesNone() throws Exception {
        // A cooldown of 0 lets Alice change her skin twice in a row; the last test shows the
        // default cooldown blocking this.
        startWithProfiles("skins.cooldown-seconds=0");
        joinRegistered("Alice", "hunter22");
        // Alice's own name matches a premium profile, so she has that skin from the moment she
        // joins.
        assertTextures("Alice", ALICE);
        send("Alice /skin Painter", "Alice .*Your skin is now the skin of Painter\\.");
        send("Alice /skin reset", "Alice .*Your skin was reset to the skin of Alice\\.");
        assertTextures("Alice", ALICE);
        // reset goes back to the skin of the player's own name and clears the stored value, while
        // clear below leaves no textures at all.
        assertNull(storedAccount("Alice").skinValue());

        joinRegistered("Bob", "hunter22");
        send("Bob /skin Painter", "Bob .*Your skin is now the skin of Painter\\.");
        send("Bob /skin clear", "Bob .*Your skin was reset\\.");
        assertTextures("Bob", "none");
        assertNull(storedAccount("Bob").skinOwner());
    }

    @Test
    void adminSetsAndResetsAnotherPlayersSkin() throws Exception {
        startWithProfiles();
        joinRegistered("Bob", "hunter22");
        send("/jl skin Bob Painter", "\\[console\\] .*The skin of Bob is now the skin of Painter\\.");
        assertTextures("Bob", PAINTER);
        assertEquals("Painter", storedAccount("Bob").skinOwner());
        send("/jl skin Bob clear", "\\[console\\] .*The skin of Bob was reset\\.");
        assertTextures("Bob", "none");
        assertNull(storedAccount("Bob").skinOwner());
        // Nobody has no account; the test only checks that the console reply names Nobody.
        send("/jl skin Nobody Painter", "\\[console\\] .*Nobody");
        // Closing the profile service makes the next skin lookup fail with the unavailable
        // message.
        server.mojang().close();
        send("/jl skin Bob Alice", "\\[console\\] .*Mojang's skin servers are unavailable");
    }

    @Test
    void unknownNameChangesNothingAndTheCooldownHoldsUntilBypassed() throws Exception {
        startWithProfiles();
        joinRegistered("Bob", "hunter22");
        send("Bob /skin Ghost", "Bob .*No premium player called Ghost was found\\.");
        assertNull(storedAccount("Bob").skinOwner());
        send("Bob /skin Painter", "Bob .*Your skin is now the skin of Painter\\.");
        // The second change right after the first hits the default cooldown, and the skin stays
        // Painter's.
        send("Bob /skin Alice", "Bob .*Please wait \\d+ seconds before changing your skin again\\.");
        assertTextures("Bob", PAINTER);
        send("perm Bob justlogin.skin.bypasscooldown", "Gave Bob");
        // With the bypass permission, the /skins form changes the skin at once, despite the
        // cooldown still running.
        send("Bob /skins Alice", "Bob .*Your skin is now the skin of Alice\\.");
        assertTextures("Bob", ALICE);
    }
}
