/*
 * Checks the limits behind the features with the same console-line harness: when wrong passwords
 * turn into a ban and how long it lasts, that pending timeouts end with an unlock or a quit, and
 * that bypass keeps a player out of every lock.
 */
package com.ixmetia;

import static org.bukkit.potion.PotionEffectType.BLINDNESS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest extends ServerTest {
    @Test
    void wrongAttemptsBanAtTheMaximumAndABannedPlayerIsRefused() {
        lockAlice();
        String twice = run("say Alice /pass a", "say Alice /pass b");
        assertFalse(twice.contains("kicked"));
        assertTrue(twice.contains("§cWrong password."));
        // The third wrong password reaches the limit: she is kicked at once and is no longer
        // online.
        assertTrue(run("say Alice /pass c").contains("Alice is kicked: §cToo many wrong passwords."));
        assertNull(player("Alice"));
        assertTrue(run("join Alice", "say Alice /pass secret").contains("Alice is kicked: §cYou are temporarily banned."));
        // The ban lasts fifteen minutes; 14:59 is also accepted in case a second passes, and (?s)
        // lets the pattern span the other lines.
        assertTrue(run("join Alice", "wait 5").matches("(?s).*Alice is kicked: §cYou are temporarily banned. Time left: (14:59|15:00)\n.*"));
    }

    @Test
    void timeoutDoesNotFireAfterUnlockOrQuit() {
        lockAlice();
        // Bob, without bypass, is locked too; Alice's timeout ends with her unlock and Bob's with
        // his quit, so neither fires in the next 3600 ticks.
        run("join Bob", "wait 5", "say Alice /pass secret", "quit Bob");
        assertFalse(run("wait 3600", "join Bob", "wait 5").contains("kicked"));
    }

    @Test
    void bypassHoldersAreNeverLocked() {
        lockAlice();
        run("join Bob ixmetia.bypass", "wait 5");
        assertFalse(player("Bob").hasPotionEffect(BLINDNESS));
        assertTrue(run("say Bob hi").contains("Bob is chatting"));
        run("ixmetia full");
        assertFalse(player("Bob").hasPotionEffect(BLINDNESS));
        assertTrue(run("say Bob /password").contains("Bob " + PREFIX + "§aYou are unlocked."));
    }
}
