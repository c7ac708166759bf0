/*
 * Handles the admin command that switches the server between open, maintenance (password) lock and
 * full lock, sets the password and lifts temporary bans. onCommand matches the first argument
 * case-insensitively and passes it to one handler. Every handler reads and writes shared state
 * held by the plugin: the maintenance and full-lock flags, the server password, the full-lock
 * reason, per-player locked/unlocked marks and temp bans. Results go back as prefixed, colorized
 * config messages, and some handlers also broadcast. onTabComplete suggests subcommands, and
 * banned names for unban.
 */
package com.ixmetia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin command. Every subcommand needs ixmetia.admin, and each group of aliases maps to
 * a single handler.
 */
public class MainCommand implements CommandExecutor, TabCompleter {

    /**
     * Holds all lock state, config messages and player helpers; this class only reads and changes
     * that state through it.
     */
    private final IxmeTia plugin;

    public MainCommand(IxmeTia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Returning true without running anything means Bukkit treats the command as handled, so
        // it prints no plugin.yml usage text.
        if (!sender.hasPermission("ixmetia.admin")) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("no-permission")));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing lets "LOCK" or "Lock" reach the same case as "lock"; any unmatched word
        // falls through to the help list.
        switch (args[0].toLowerCase()) {
            case "maintenance":
            case "lock":
                handleMaintenance(sender);
                break;

            case "off":
            case "unlock":
            case "end":
                handleUnlock(sender);
                break;

            case "full":
            case "fulllock":
            case "strict":
                handleFullLock(sender, args);
                break;

            case "unban":
            case "pardon":
                handleUnban(sender, args);
                break;

            case "password":
            case "setpassword":
            case "setpass":
            case "sp":
                handleSetPassword(sender, args);
                break;

            case "status":
                handleStatus(sender);
                break;

            case "reload":
                handleReload(sender);
                break;

            default:
                sendHelp(sender);
                break;
        }

        // Always true, including for unknown subcommands, because those already got the help list.
        return true;
    }

    /**
     * Does nothing while maintenance is on, full lock included, since full lock also sets that
     * flag. It also refuses while the server password is empty, so normal lock is never enabled
     * without a password to unlock with.
     */
    private void handleMaintenance(CommandSender sender) {
        if (plugin.isMaintenanceMode()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-locked")));
            return;
        }

        if (plugin.getServerPassword().isEmpty()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("password-required")));
            return;
        }

        // Clearing full lock here turns a full lock into a normal password lock if it was somehow
        // active without the maintenance flag.
        plugin.setMaintenanceMode(true);
        plugin.setFullLockMode(false);
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("lock-enabled")));
        Bukkit.broadcastMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("maintenance-broadcast")));

        // Players without bypass are marked locked, get the lock effects and a password timeout.
        // Bypass players are marked unlocked so the listener checks that test isPlayerUnlocked let
        // them through.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("ixmetia.bypass")) {
                plugin.lockPlayer(player.getUniqueId());
                plugin.applyEffects(player);
                plugin.startPasswordTimeout(player);
            } else {
                plugin.unlockPlayer(player.getUniqueId());
            }
        }

        // Runs once after every player's lock mark has changed, so visibility reflects the final
        // state.
        plugin.updatePlayerVisibility();
    }

    /**
     * Joins every argument after the subcommand with single spaces; for example "full server
     * update now" gives the reason "server update now". No extra arguments leaves the reason
     * empty.
     */
    private void handleFullLock(CommandSender sender, String[] args) {
        String reason = "";
        if (args.length >= 2) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                sb.append(args[i]).append(" ");
            }
            reason = sb.toString().trim();
        }

        // Stored before the already-active check, so running the command again during a full lock
        // still replaces the reason.
        plugin.setFullLockReason(reason);

        // Only skips when both flags are set; from a normal maintenance lock this upgrades to full
        // lock.
        if (plugin.isMaintenanceMode() && plugin.isFullLockMode()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-full-locked")));
            return;
        }

        plugin.setMaintenanceMode(true);
        plugin.setFullLockMode(true);

        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("full-lock-enabled")));
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("full-lock-info")));
        if (!reason.isEmpty()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("maintenance-reason-set").replace("%reason%", reason)));
        }

        // Unlike normal maintenance, no password timeout is started and bypass players are left as
        // they are.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("ixmetia.bypass")) {
                plugin.lockPlayer(player.getUniqueId());
                plugin.applyEffects(player);
            }
        }

        plugin.updatePlayerVisibility();
        Bukkit.broadcastMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("full-lock-broadcast")));
    }

    /**
     * Resolves the name to a UUID from an exact online match first, otherwise through Bukkit's
     * offline-player lookup by name.
     */
    private void handleUnban(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("usage-unban")));
            return;
        }

        String targetName = args[1];
        Player target = Bukkit.getPlayerExact(targetName);
        UUID targetUuid;

        if (target != null) {
            targetUuid = target.getUniqueId();
        } else {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
            targetUuid = offline.getUniqueId();
        }

        // Only temp-banned UUIDs are unbanned; replies always echo the typed name, not a resolved
        // one.
        if (!plugin.isTempBanned(targetUuid)) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("player-not-banned").replace("%player%", targetName)));
            return;
        }

        plugin.unbanPlayer(targetUuid);
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("unbanned").replace("%player%", targetName)));
    }

    /**
     * Clears both flags. Per-player marks are left alone; the listener handlers stop enforcing
     * once the maintenance flag is false.
     */
    private void handleUnlock(CommandSender sender) {
        if (!plugin.isMaintenanceMode()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-unlocked")));
            return;
        }

        plugin.setMaintenanceMode(false);
        plugin.setFullLockMode(false);

        plugin.updatePlayerVisibility();

        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("lock-disabled")));
        Bukkit.broadcastMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("unlocked-broadcast")));
    }

    /**
     * Only args[1] becomes the password, so words after it are ignored and a password cannot
     * contain spaces.
     */
    private void handleSetPassword(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("password-empty")));
            return;
        }

        String newPassword = args[1];
        plugin.setServerPassword(newPassword);

        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("password-set")));
        // The new password is substituted into the %password% placeholder of the reply.
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("password-changed").replace("%password%", newPassword)));
    }

    /**
     * Full lock is tested first because it also sets maintenance, so it would otherwise report as
     * a plain lock.
     */
    private void handleStatus(CommandSender sender) {
        if (plugin.isFullLockMode()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-full-locked")));
        } else if (plugin.isMaintenanceMode()) {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-locked")));
        } else {
            sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-unlocked")));
        }
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("status-password") +
            (plugin.getServerPassword().isEmpty() ? plugin.getMessage("status-password-no") : plugin.getMessage("status-password-yes"))));
        // The count of online players currently marked unlocked is appended after the message
        // text.
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("unlocked-count") +
            Bukkit.getOnlinePlayers().stream().filter(p -> plugin.isPlayerUnlocked(p.getUniqueId())).count()));
    }

    private void handleReload(CommandSender sender) {
        plugin.reloadConfig();
        sender.sendMessage(plugin.colorize(plugin.getPrefix() + plugin.getMessage("reload-config")));
    }

    /**
     * Help lines are sent without the prefix, one config message per line.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-title")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-maintenance")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-full")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-off")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-password")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-unban")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-status")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-reload")));
        sender.sendMessage(plugin.colorize(plugin.getMessage("help-player-password")));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {

        // An empty list rather than null means no suggestions at all for non-admins, instead of
        // Bukkit's default player-name completion.
        List<String> completions = new ArrayList<>();

        if (!sender.hasPermission("ixmetia.admin")) {
            return completions;
        }

        if (args.length == 1) {
            // Only one name per alias group is offered, though every alias still works when typed.
            completions.addAll(Arrays.asList("maintenance", "full", "off", "password", "unban", "status", "reload"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("password")) {
            completions.add("<password>");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("unban")) {
            completions.addAll(plugin.getBannedPlayerNames());
        }

        return completions;
    }
}
