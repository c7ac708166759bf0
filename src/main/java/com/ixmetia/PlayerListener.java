/*
 * Enforces the lock through Bukkit events. On join a player is unlocked, shown a ban notice,
 * kicked under full lock, or locked and hidden. The other handlers cancel movement, chat,
 * commands, damage, inventory opening and sneaking for players not marked unlocked. Every handler
 * returns early when maintenance is off, and the freeze, chat, command and inventory blocks can
 * each be switched off by a settings.* config key that defaults to true.
 */
package com.ixmetia;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class PlayerListener implements Listener {

    private final IxmeTia plugin;

    public PlayerListener(IxmeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * With maintenance off, every joining player is marked unlocked so stale locked marks from
     * quitting are cleared.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (!plugin.isMaintenanceMode()) {
            plugin.unlockPlayer(player.getUniqueId());
            return;
        }

        if (player.hasPermission("ixmetia.bypass")) {
            plugin.unlockPlayer(player.getUniqueId());
            plugin.removeEffects(player);
            return;
        }

        if (plugin.isTempBanned(player.getUniqueId())) {
            // Scheduled 5 ticks later so the notice is sent after the join has finished rather
            // than inside the event.
            Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.sendJoinBannedMessage(player), 5L);
            return;
        }

        if (plugin.isFullLockMode()) {
            String reason = plugin.getFullLockReason();
            if (reason == null || reason.isEmpty()) {
                reason = plugin.getMessage("full-kick-default");
            }
            // An empty or missing full-lock reason falls back to the full-kick-default message
            // before filling %reason%.
            String kickMsg = plugin.getMessage("full-kick").replace("%reason%", reason);
            Bukkit.getScheduler().runTaskLater(plugin, () -> player.kickPlayer(plugin.colorize(kickMsg)), 5L);
            return;
        }

        // Marked locked right away so the move, chat and command handlers already block the player
        // during the 5-tick gap before effects, hiding and the timeout start.
        plugin.lockPlayer(player.getUniqueId());

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.applyEffects(player);
            plugin.hidePlayerFromAll(player);
            plugin.updatePlayerVisibility();
            plugin.startPasswordTimeout(player);
        }, 5L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Marking the player locked on quit means a rejoin during maintenance goes through the
        // full join checks again.
        plugin.cancelPasswordTimeout(player.getUniqueId());
        plugin.lockPlayer(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isMaintenanceMode()) return;

        Player player = event.getPlayer();

        if (plugin.isPlayerUnlocked(player.getUniqueId())) return;
        if (player.hasPermission("ixmetia.bypass")) return;
        if (!plugin.getConfig().getBoolean("settings.freeze-players", true)) return;

        // Only x, y and z are compared, so looking around is still allowed; any change of position
        // snaps the player back to where they were.
        if (event.getFrom().getX() != event.getTo().getX() ||
                event.getFrom().getY() != event.getTo().getY() ||
                event.getFrom().getZ() != event.getTo().getZ()) {
            event.setTo(event.getFrom());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        if (!plugin.isMaintenanceMode()) return;

        Player player = event.getPlayer();

        if (player.hasPermission("ixmetia.bypass")) return;
        // Bypass is checked before the unlocked mark, the reverse of the move handler; either one
        // lets the message through.
        if (plugin.isPlayerUnlocked(player.getUniqueId())) return;
        if (!plugin.getConfig().getBoolean("settings.block-chat", true)) return;

        event.setCancelled(true);
        plugin.sendColoredMessage(player, plugin.getMessage(plugin.isFullLockMode() ? "full-locked-message" : "locked-message"));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.isMaintenanceMode()) return;

        Player player = event.getPlayer();

        if (player.hasPermission("ixmetia.bypass")) return;
        if (plugin.isPlayerUnlocked(player.getUniqueId())) return;
        if (!plugin.getConfig().getBoolean("settings.block-commands", true)) return;

        // Lowercased so "/PASSWORD" is treated like "/password".
        String commandLine = event.getMessage().toLowerCase();

        // "/password" with or without arguments, and "/pass" followed by a space, are let through
        // so a locked player can still unlock.
        if (commandLine.startsWith("/password") || commandLine.startsWith("/pass ")) {
            return;
        }

        event.setCancelled(true);
        plugin.sendColoredMessage(player, plugin.getMessage(plugin.isFullLockMode() ? "full-locked-message" : "locked-message"));
    }

    /**
     * No bypass or config check here: any player not marked unlocked takes no damage while
     * maintenance is on.
     */
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!plugin.isMaintenanceMode()) return;

        Player player = (Player) event.getEntity();
        if (!plugin.isPlayerUnlocked(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // getPlayer returns a HumanEntity, so only real players are handled.
        if (!(event.getPlayer() instanceof Player)) return;
        if (!plugin.isMaintenanceMode()) return;

        Player player = (Player) event.getPlayer();

        if (!plugin.isPlayerUnlocked(player.getUniqueId()) &&
                plugin.getConfig().getBoolean("settings.block-inventory", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        if (!plugin.isMaintenanceMode()) return;

        Player player = event.getPlayer();

        // Sneaking has no config switch; it is always blocked for players not marked unlocked
        // during maintenance.
        if (!plugin.isPlayerUnlocked(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
