/*
 * Lets a player type the server password to leave the maintenance lock. Checks run in a fixed
 * order, and the first match ends the command. Console senders are refused, bypass players and any
 * player with maintenance off are unlocked, full lock re-locks the sender, a temp-banned player
 * gets the ban notice, and an already unlocked player is told so. Only after these is the first
 * argument compared with the password. A wrong guess re-applies effects and is recorded through
 * registerWrongAttempt.
 */
package com.ixmetia;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PasswordCommand implements CommandExecutor {

    private final IxmeTia plugin;

    public PasswordCommand(IxmeTia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("only-players")));
            return true;
        }

        if (player.hasPermission("ixmetia.bypass")) {
            plugin.unlockPlayer(player.getUniqueId());
            plugin.removeEffects(player);
            plugin.showPlayerToAll(player);
            plugin.updatePlayerVisibility();
            return true;
        }

        if (!plugin.isMaintenanceMode()) {
            plugin.unlockPlayer(player.getUniqueId());
            plugin.removeEffects(player);
            plugin.updatePlayerVisibility();
            return true;
        }

        // During full lock no password helps; the sender is locked again and effects re-applied
        // without a reply.
        if (plugin.isFullLockMode()) {
            plugin.lockPlayer(player.getUniqueId());
            plugin.applyEffects(player);
            return true;
        }

        if (plugin.isTempBanned(player.getUniqueId())) {
            plugin.sendJoinBannedMessage(player);
            return true;
        }

        if (plugin.isPlayerUnlocked(player.getUniqueId())) {
            plugin.sendColoredMessage(player, plugin.getMessage("already-unlocked"));
            return true;
        }

        if (args.length < 1) {
            plugin.sendColoredMessage(player, plugin.getMessage("password-empty"));
            return true;
        }

        String enteredPassword = args[0];

        // Exact, case-sensitive String.equals match against the stored password; only the first
        // argument is compared.
        if (enteredPassword.equals(plugin.getServerPassword())) {
            plugin.unlockPlayer(player.getUniqueId());
            plugin.removeEffects(player);
            plugin.showPlayerToAll(player);
            plugin.updatePlayerVisibility();
        } else {
            plugin.sendColoredMessage(player, plugin.getMessage("wrong-password"));
            plugin.applyEffects(player);
            plugin.registerWrongAttempt(player.getUniqueId());
        }

        return true;
    }
}
