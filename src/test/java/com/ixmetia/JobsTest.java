/*
 * Drives each plug-in feature end to end through the test server, with a fresh server and
 * temporary folder for every test. Each test types console lines through run(), which clears the
 * out list and returns what those lines printed, then checks that text or the players' state.
 * Player actions are console lines too (join, say, move, wait), so a player's "blocked from" line
 * and the plug-in's replies land in the same string. Most tests begin with lockAlice(), which sets
 * the password secret, starts maintenance and leaves Alice locked after five ticks.
 */
package com.ixmetia;

import static org.bukkit.potion.PotionEffectType.BLINDNESS;
import static org.bukkit.potion.PotionEffectType.MINING_FATIGUE;
import static org.bukkit.potion.PotionEffectType.SLOWNESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** One test a job, as the console and the players use the plug-in. */
class JobsTest extends ServerTest {
    @Test
    void enablesAndDisablesCancellingTimeouts() {
        // The enable line is read straight from out, which still holds what loading printed
        // because no run() call has cleared it yet.
        assertTrue(out.contains("[INFO] [IxmeTia] IxmeTia has been enabled!"));
        assertTrue(Files.exists(config()));
        lockAlice();
        // 3600 ticks is long enough for the password timeout, as passwordTimeoutKicksAndBans
        // shows, so Alice still being online afterwards means disabling cancelled her pending
        // kick; her blindness being gone means the lock effects were lifted too.
        assertTrue(run("stop", "wait 3600").contains("[INFO] [IxmeTia] IxmeTia has been disabled!"));
        assertNotNull(player("Alice"));
        assertFalse(player("Alice").hasPotionEffect(BLINDNESS));
    }

    @Test
    void migratesAConfigWithoutLanguage() throws Exception {
        // Overwrites the config the first start wrote with one that has no language key, then
        // starts a second server in the same folder; Bukkit now points at that one, so later calls
        // go to it.
        Files.writeString(config(), "settings:\n  max-wrong-attempts: 1\n");
        start();
        assertTrue(out.contains("[WARNING] [IxmeTia] Config was in old format; migrated to the new format. Old config saved as config-old.yml"));
        // The backup must keep the old text byte for byte.
        assertEquals("settings:\n  max-wrong-attempts: 1\n", Files.readString(config().resolveSibling("config-old.yml")));
        assertTrue(Files.readString(config()).contains("language: en"));
    }

    @Test
    void showsHelpAndRefusesPlayersWithoutAdmin() {
        // Bare ixmetia prints the help as nine console lines; an unknown subcommand such as
        // nonsense falls back to the same help, starting with its header.
        assertEquals(9, run("ixmetia").lines().count());
        assertTrue(run("ixmetia nonsense").startsWith("console reads: §b--- IxmeTia ---"));
        // Bob joins with no permissions, so even a status query is refused.
        assertTrue(run("join Bob", "say Bob /ixmetia status").contains("Bob " + PREFIX + "§cYou do not have permission to do that."));
    }

    @Test
    void setsThePassword() {
        assertTrue(run("ixmetia sp secret").contains("console " + PREFIX + "§7New password: §fsecret"));
        assertTrue(run("ixmetia password").contains("§cPlease give a password."));
    }

    @Test
    void maintenanceLocksPlayersWithoutBypass() {
        // Alice has no permissions and Bob holds ixmetia.bypass; lock before any password is set
        // is refused.
        assertTrue(run("join Alice", "join Bob ixmetia.bypass", "ixmetia lock").contains("§cSet a password first"));
        String locked = run("ixmetia password secret", "ixmetia maintenance");
        Player alice = player("Alice");
        Player bob = player("Bob");
        // Alice, without bypass, gets all three effects and adventure mode, while Bob only reads a
        // message naming the way to unlock.
        assertTrue(alice.hasPotionEffect(BLINDNESS) && alice.hasPotionEffect(MINING_FATIGUE) && alice.hasPotionEffect(SLOWNESS));
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertTrue(locked.contains("Alice " + PREFIX + "§cThe server is in maintenance. Type /password"));
        assertTrue(locked.contains("Bob " + PREFIX + "§cThe server is in maintenance. Unlock with"));
        // Bob keeps his sight, and the two players are hidden from each other in both directions.
        assertFalse(bob.hasPotionEffect(BLINDNESS) || bob.canSee(alice) || alice.canSee(bob));
        assertTrue(run("ixmetia maintenance").contains("§eMaintenance mode is on."));
        // Only Alice is timed out; Bob's bypass spares him.
        assertTrue(run("wait 3600").contains("Alice is kicked: §cYou took too long"));
    }

    @Test
    void passwordUnlocksThePlayer() {
        lockAlice();
        run("join Bob ixmetia.bypass");
        assertTrue(run("say Alice /password").contains("§cPlease give a password."));
        String unlocked = run("say Alice /pass secret");
        // Alice stands at 0 64 0, so the unlock particles appear one block above her, at y 65.0.
        assertTrue(unlocked.contains("Alice sees 100 TOTEM_OF_UNDYING at 0.0 65.0 0.0"));
        assertTrue(unlocked.contains("Alice hears UI_TOAST_CHALLENGE_COMPLETE"));
        assertTrue(unlocked.contains("Alice " + PREFIX + "§aYou are unlocked."));
        assertFalse(player("Alice").hasPotionEffect(BLINDNESS));
        assertTrue(player("Bob").canSee(player("Alice")));
        // A second correct password only reports that she is already unlocked.
        assertTrue(run("say Alice /password secret").contains("§eYou are already unlocked."));
        // Sent from the console, the player command is refused.
        assertTrue(run("password secret").contains("console " + PREFIX + "§cOnly players can use this command."));
        // With maintenance off, a newly joined Carol typing /password without an argument is told
        // she is unlocked rather than asked for one.
        assertTrue(run("ixmetia off", "join Carol", "say Carol /password").contains("Carol " + PREFIX + "§aYou are unlocked."));
    }

    @Test
    void joinDuringMaintenanceLocksAtOnceAndAppliesAfterFiveTicks() {
        run("ixmetia password secret", "join Bob ixmetia.bypass", "ixmetia maintenance");
        // Alice's chat is blocked right after joining, yet blindness and hiding come only once
        // five ticks have run.
        assertTrue(run("join Alice", "say Alice hi").contains("Alice is blocked from chatting"));
        assertFalse(player("Alice").hasPotionEffect(BLINDNESS));
        run("wait 5");
        assertTrue(player("Alice").hasPotionEffect(BLINDNESS));
        assertFalse(player("Bob").canSee(player("Alice")));
    }

    @Test
    void passwordTimeoutKicksAndBans() {
        lockAlice();
        assertNotNull(player("Alice"));
        // The timeout kick also bans her, so a rejoin is kicked again within the join and five
        // ticks.
        assertTrue(run("wait 3600").contains("Alice is kicked: §cYou took too long to enter the password."));
        assertTrue(run("join Alice", "wait 5").contains("Alice is kicked: §cYou are temporarily banned."));
    }

    @Test
    void lockedPlayersAreBlockedUntilEachSettingIsOff() throws Exception {
        lockAlice();
        // Eight actions while locked: moving, chatting, a foreign command, /pass with no argument
        // and with one, damage, the inventory and sneaking.
        String blocked = run("move Alice 1 0 0", "say Alice hi", "say Alice /spawn", "say Alice /pass", "say Alice /pass x",
            "hurt Alice", "open Alice", "sneak Alice");
        // The blocked move leaves her where she joined; Location prints as x y z.
        assertEquals("0.0 64.0 0.0", player("Alice").getLocation().toString());
        // The newline after running /pass makes that entry match only the bare /pass line, not the
        // later /pass x, which is let through to the plug-in.
        for (String action : List.of("chatting", "running /spawn", "running /pass\n", "taking damage", "opening the inventory", "sneaking")) {
            assertTrue(blocked.contains("Alice is blocked from " + action), action);
        }
        assertTrue(blocked.contains("Alice is running /pass x"));
        // Every ": true" in the config becomes ": false" before a reload, which turns off each
        // blocking setting written as true.
        config(": true", ": false");
        String allowed = run("move Alice 1 0 0", "say Alice hi", "say Alice /spawn", "open Alice", "hurt Alice");
        assertEquals("1.0 64.0 0.0", player("Alice").getLocation().toString());
        for (String action : List.of("chatting", "running /spawn", "opening the inventory")) {
            assertTrue(allowed.contains("Alice is " + action), action);
        }
        // Damage stays blocked even after that edit.
        assertTrue(allowed.contains("Alice is blocked from taking damage"));
    }

    @Test
    void fullLockRelocksEveryoneAndKicksJoiners() {
        lockAlice();
        // Alice is unlocked and Bob holds bypass before the full lock starts.
        run("say Alice /pass secret", "join Bob ixmetia.bypass");
        assertTrue(run("ixmetia full server update").contains("§7Reason: §fserver update"));
        // The full lock relocks Alice although she had unlocked, and still passes over Bob.
        assertTrue(player("Alice").hasPotionEffect(BLINDNESS));
        assertFalse(player("Bob").hasPotionEffect(BLINDNESS));
        // While fully locked, even the right password is refused and leaves her locked.
        assertTrue(run("say Alice /pass secret").contains("§4The server is fully locked. Please wait."));
        assertTrue(player("Alice").hasPotionEffect(BLINDNESS));
        // Running full again while it is on keeps it on and replaces the reason, as Carol's kick
        // shows.
        assertTrue(run("ixmetia full new reason").contains("§4Full lock is on."));
        assertTrue(run("join Carol", "wait 5").contains("Carol is kicked: §cThe server is fully locked: new reason"));
        // Full with no reason falls back to "maintenance in progress".
        assertTrue(run("ixmetia full", "join Dave", "wait 5").contains("Dave is kicked: §cThe server is fully locked: maintenance in progress"));
    }

    @Test
    void offEndsMaintenance() {
        lockAlice();
        run("join Bob ixmetia.bypass");
        // Ending maintenance greets Bob, removes Alice's effects, shows both players to each other
        // and lets her chat; a second off only reports the state.
        assertTrue(run("ixmetia off").contains("Bob " + PREFIX + "§aMaintenance is over. Welcome back!"));
        assertFalse(player("Alice").hasPotionEffect(BLINDNESS));
        assertTrue(player("Bob").canSee(player("Alice")) && player("Alice").canSee(player("Bob")));
        assertTrue(run("say Alice hi").contains("Alice is chatting"));
        assertTrue(run("ixmetia off").contains("§aMaintenance mode is off."));
    }

    @Test
    void unbanLiftsABanByOfflineName() {
        assertTrue(banAlice().contains("Alice is kicked"));
        // Unban needs a player name; a player who was never banned is reported as such, and pardon
        // lifts Alice's ban so she rejoins without a kick.
        assertTrue(run("ixmetia unban").contains("§cUsage: /ixmetia unban <player>"));
        assertTrue(run("join Bob", "ixmetia unban Bob").contains("§eBob is not banned."));
        assertTrue(run("ixmetia pardon Alice").contains("§aAlice is unbanned."));
        assertFalse(run("join Alice", "wait 5").contains("kicked"));
    }

    @Test
    void statusShowsModePasswordAndUnlockedCount() {
        String off = run("ixmetia status");
        assertTrue(off.contains("§aMaintenance mode is off.") && off.contains("§7Password set: §cno"));
        lockAlice();
        String on = run("join Bob ixmetia.bypass", "ixmetia status");
        assertTrue(on.contains("§eMaintenance mode is on.") && on.contains("§7Password set: §ayes"));
        // Alice is still locked, so the single unlocked player is Bob, whose bypass counts as
        // unlocked.
        assertTrue(on.contains("§7Unlocked players online: §f1"));
    }

    @Test
    void reloadReadsConfigAgain() throws Exception {
        lockAlice();
        // Replacing the wrong-password text and reloading changes the reply to the next wrong
        // password without a restart.
        assertTrue(config("Wrong password.", "Nope.").contains("§aConfiguration reloaded."));
        assertTrue(run("say Alice /pass x").contains("§cNope."));
    }

    @Test
    void tabCompletesSubcommandsPasswordAndBannedNames() {
        // The console, which holds every permission, gets all seven subcommands in this order;
        // after password only a hint, after unban the names of banned players.
        assertEquals("completions: [maintenance, full, off, password, unban, status, reload]", run("tab console ixmetia "));
        assertEquals("completions: [<password>]", run("tab console ixmetia password "));
        banAlice();
        assertEquals("completions: [Alice]", run("tab console ixmetia unban "));
        // Bob has no admin permission, so he gets no completions; endsWith skips the line his join
        // printed.
        assertTrue(run("join Bob", "tab Bob ixmetia ").endsWith("completions: []"));
    }

    @Test
    void quitRelocksSoRejoinNeedsThePassword() {
        lockAlice();
        // Quitting after an unlock forgets it: on rejoin she is locked again after five ticks.
        run("say Alice /pass secret", "quit Alice", "join Alice", "wait 5");
        assertTrue(player("Alice").hasPotionEffect(BLINDNESS));
    }

    @Test
    void messagesFallBackToEnglishThenToAPlaceholder() throws Exception {
        // Switches to French, adds a French section holding only wrong-password and deletes the
        // English already-unlocked line; each replace relies on the generated config having that
        // exact text.
        config("language: en", "language: fr");
        config("messages:\n", "messages:\n  fr:\n    wrong-password: \"&cMauvais mot de passe.\"\n");
        config("    already-unlocked: \"&eYou are already unlocked.\"\n", "");
        lockAlice();
        String wrong = run("say Alice /pass x");
        assertTrue(wrong.contains("Alice " + PREFIX + "§cMauvais mot de passe."));
        // The maintenance reminder has no French text and falls back to English.
        assertTrue(wrong.contains("Alice " + PREFIX + "§cThe server is in maintenance."));
        // The second correct password needs already-unlocked, which now exists in neither
        // language, so the key name is shown instead.
        assertTrue(run("say Alice /pass secret", "say Alice /pass secret").contains(PREFIX + "§cMessage not found: already-unlocked"));
    }

    @Test
    void banLapsesByItself() throws Exception {
        // With a zero-minute ban, the ban from three wrong passwords has run out by the time Alice
        // rejoins, so she is locked instead of kicked.
        config("ban-duration-minutes: 15", "ban-duration-minutes: 0");
        assertTrue(banAlice().contains("Alice is kicked"));
        assertFalse(run("join Alice", "wait 5").contains("kicked"));
        assertTrue(player("Alice").hasPotionEffect(BLINDNESS));
        // One more wrong password does not kick her, so the count of three that banned her did not
        // carry over.
        assertFalse(run("say Alice /pass d").contains("kicked"));
    }
}
