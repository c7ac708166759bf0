/*
 * Bukkit plugin entry point that keeps maintenance state and per-player lock, ban and timeout
 * state in memory. It wires the commands and the event listener to this shared state. While
 * maintenance is on, a locked player gets blindness, mining fatigue, slowness and adventure mode
 * until unlockPlayer adds them to the unlocked set. Wrong password attempts are counted toward a
 * temporary ban that kicks the player, and a scheduled task per player bans anyone still locked
 * when the password timeout runs out. Turning maintenance off lifts the effects and clears every
 * per-player set except the bans.
 */
package com.ixmetia;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class IxmeTia extends JavaPlugin {
    private boolean maintenanceMode = false;
    /**
     * Only setFullLockMode(true) acts on players; setting it false just clears the flag, and
     * ending maintenance also resets it.
     */
    private boolean fullLockMode = false;
    /**
     * Held only in memory: this class never reads or writes it from the config, so it stays empty
     * until setServerPassword is called.
     */
    private String serverPassword = "";
    private String fullLockReason = "";
    private final Set<UUID> unlockedPlayers = new HashSet<>();
    /**
     * unlockPlayer adds to both sets and lockPlayer removes from both, while authenticatePlayer
     * adds only here, so a player can be authenticated yet still locked.
     */
    private final Set<UUID> authenticatedPlayers = new HashSet<>();
    /**
     * Holds only counts below the configured maximum; the attempt that reaches it triggers a ban,
     * and banPlayer removes the entry.
     */
    private final java.util.Map<UUID, Integer> wrongAttempts = new java.util.HashMap<>();
    /**
     * Values are expiry times in epoch milliseconds; expired entries are removed lazily by
     * isTempBanned.
     */
    private final java.util.Map<UUID, Long> tempBans = new java.util.HashMap<>();
    private final Set<UUID> pendingPassword = new HashSet<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // If config.yml does not exist, create it from resources
        java.io.File configFile = new java.io.File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }

        // Auto-migrate old config.yml if needed
        if (getConfig().get("language") == null) {
            // Rename old config
            java.io.File backup = new java.io.File(getDataFolder(), "config-old.yml");
            if (configFile.exists()) {
                configFile.renameTo(backup);
            }
            saveResource("config.yml", false);
            // getConfig still holds the old file's contents until it is reloaded here.
            reloadConfig();
            getLogger().warning("Config was in old format; migrated to the new format. Old config saved as config-old.yml");
        }

        MainCommand mainCommand = new MainCommand(this);
        getCommand("ixmetia").setExecutor(mainCommand);
        getCommand("ixmetia").setTabCompleter(mainCommand);
        getCommand("password").setExecutor(new PasswordCommand(this));
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getLogger().info("IxmeTia has been enabled!");
    }

    @Override
    public void onDisable() {
        // Cancelling the scheduled timeouts first keeps a pending task from kicking or banning
        // while the state below is torn down.
        stopPasswordTimeoutTasks();
        // Ending maintenance frees the players still locked too; the loop then finds no one left.
        if (maintenanceMode) setMaintenanceMode(false);
        for (UUID uuid : new HashSet<>(unlockedPlayers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                removeEffects(player);
            }
        }
        unlockedPlayers.clear();
        authenticatedPlayers.clear();
        tempBans.clear();
        wrongAttempts.clear();
        getLogger().info("IxmeTia has been disabled!");
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    public boolean isFullLockMode() {
        return fullLockMode;
    }

    public String getFullLockReason() {
        return fullLockReason;
    }

    public void setFullLockReason(String reason) {
        // Both null and empty become the empty string, so callers never get null back.
        this.fullLockReason = (reason != null && !reason.isEmpty()) ? reason : "";
    }

    /**
     * Turning maintenance on only sets the flag and locks nobody here. Turning it off resets full
     * lock, lifts effects from unlocked players and from locked players without bypass, then
     * clears the sets; temp bans survive.
     */
    public void setMaintenanceMode(boolean maintenance) {
        this.maintenanceMode = maintenance;
        if (!maintenance) {
            fullLockMode = false;
            fullLockReason = "";
            for (UUID uuid : new HashSet<>(unlockedPlayers)) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    removeEffects(player); // Always call removeEffects for unlocked players
                }
            }
            // Also remove effects from all online players who are not unlocked and do not have bypass
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!isPlayerUnlocked(player.getUniqueId()) && !player.hasPermission("ixmetia.bypass")) {
                    removeEffects(player);
                }
            }
            // The sets are cleared only after both loops, because the second loop relies on
            // isPlayerUnlocked to skip players the first loop already handled.
            unlockedPlayers.clear();
            authenticatedPlayers.clear();
            wrongAttempts.clear();
            pendingPassword.clear();
            stopPasswordTimeoutTasks();
        }
    }

    public void setFullLockMode(boolean fullLock) {
        // The flag is set before the loop so that applyEffects sends the full-locked message
        // rather than the ordinary locked one.
        this.fullLockMode = fullLock;
        if (fullLock) {
            // Re-lock all unlocked players
            for (UUID uuid : new HashSet<>(unlockedPlayers)) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    // Don't lock players with bypass permission
                    if (!player.hasPermission("ixmetia.bypass")) {
                        lockPlayer(player.getUniqueId());
                        applyEffects(player);
                    }
                }
            }
        }
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public void setServerPassword(String password) {
        this.serverPassword = password;
    }

    public boolean isPlayerUnlocked(UUID uuid) {
        return unlockedPlayers.contains(uuid);
    }

    /**
     * Cancelling the timeout matters here: otherwise the scheduled task could still fire, although
     * by then isPlayerUnlocked would keep it from kicking.
     */
    public void unlockPlayer(UUID uuid) {
        unlockedPlayers.add(uuid);
        authenticatedPlayers.add(uuid);
        wrongAttempts.remove(uuid);
        pendingPassword.remove(uuid);
        cancelPasswordTimeout(uuid);
    }

    public boolean isPlayerAuthenticated(UUID uuid) {
        return authenticatedPlayers.contains(uuid);
    }

    public void authenticatePlayer(UUID uuid) {
        authenticatedPlayers.add(uuid);
    }

    /**
     * Leaves wrong attempts and bans untouched and applies no effects; callers such as banPlayer
     * call applyEffects themselves.
     */
    public void lockPlayer(UUID uuid) {
        unlockedPlayers.remove(uuid);
        authenticatedPlayers.remove(uuid);
        pendingPassword.remove(uuid);
        cancelPasswordTimeout(uuid);
    }

    /**
     * Checking has a side effect: an expiry at or before now removes the entry, after which
     * getTempBanRemainingSeconds returns 0.
     */
    public boolean isTempBanned(UUID uuid) {
        Long expires = tempBans.get(uuid);
        if (expires == null) return false;
        if (expires > System.currentTimeMillis()) return true;
        tempBans.remove(uuid);
        return false;
    }

    public long getTempBanRemainingSeconds(UUID uuid) {
        Long expires = tempBans.get(uuid);
        if (expires == null) return 0;
        // Integer division truncates, so 90,500 ms left gives 90 seconds; a lapsed expiry gives a
        // negative value that is clamped to 0.
        long remaining = (expires - System.currentTimeMillis()) / 1000L;
        return Math.max(0, remaining);
    }
    public void banPlayer(UUID uuid) {
    int minutes = getConfig().getInt("settings.ban-duration-minutes", 15);
    // The multiplication is done in long, so the default of 15 minutes gives 900,000 ms; banning
    // an already banned player replaces the expiry.
    tempBans.put(uuid, System.currentTimeMillis() + minutes * 60_000L);
    // The count starts again, so a lapsed ban does not leave one wrong attempt from the next.
    wrongAttempts.remove(uuid);
    Player player = Bukkit.getPlayer(uuid);
    if (player != null && player.isOnline()) {
        // An offline player only gets the ban entry; an online one is locked, given the effects
        // and then kicked with the too-many-attempts message.
        lockPlayer(uuid);
        applyEffects(player);
        player.kickPlayer(colorize(getMessage("too-many-attempts")));
    }
    }
    /**
     * Lock state is not touched, so an unbanned player who rejoins during maintenance is still
     * locked.
     */
    public void unbanPlayer(UUID uuid) {
        tempBans.remove(uuid);
        wrongAttempts.remove(uuid);
        pendingPassword.remove(uuid);
        cancelPasswordTimeout(uuid);
    }
    public java.util.List<String> getBannedPlayerNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Iterate over a copy: isTempBanned removes expired entries
        for (UUID uuid : new java.util.ArrayList<>(tempBans.keySet())) {
            if (!isTempBanned(uuid)) continue;
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                names.add(online.getName());
                continue;
            }
            // An offline name can be null for a player this server has not stored, and such bans
            // are left out, so the list can be shorter than the active bans.
            String offline = Bukkit.getOfflinePlayer(uuid).getName();
            if (offline != null && !offline.isEmpty()) names.add(offline);
        }
        return names;
    }

    public void registerWrongAttempt(UUID uuid) {
    int max = getConfig().getInt("settings.max-wrong-attempts", 3);
    // With a maximum of 3, the first and second wrong attempts store 1 and 2, and the third
    // reaches 3 and bans; a maximum of 1 or less bans on the first attempt.
    int attempts = wrongAttempts.getOrDefault(uuid, 0) + 1;
    if (attempts >= max) {
        banPlayer(uuid);
    } else {
        wrongAttempts.put(uuid, attempts);
    }
    }

    // Keep track of timeout tasks per player
    private final java.util.Map<UUID, Integer> pendingPasswordTimeoutTasks = new java.util.HashMap<>();

    public void startPasswordTimeout(final Player player) {
    // Cancelling any earlier task first keeps at most one timeout per player.
    cancelPasswordTimeout(player.getUniqueId());
    pendingPassword.add(player.getUniqueId());
    int timeoutSeconds = getConfig().getInt("settings.password-timeout-seconds", 180);
    // Bukkit schedules in ticks, 20 per second, so the default of 180 seconds becomes 3600 ticks.
    int taskId = Bukkit.getScheduler().runTaskLater(this, () -> {
            // A player already banned, for example through wrong attempts, is not banned again
            // when the timeout fires.
            if (isTempBanned(player.getUniqueId())) return;
            if (!isPlayerUnlocked(player.getUniqueId()) && !player.hasPermission("ixmetia.bypass")) {
                player.kickPlayer(colorize(getMessage("password-timeout")));
                banPlayer(player.getUniqueId());
            }
    }, 20L * timeoutSeconds).getTaskId();
    pendingPasswordTimeoutTasks.put(player.getUniqueId(), taskId);
    }

    /**
     * Safe to call for a player with no task: it then only drops them from the pending set.
     */
    public void cancelPasswordTimeout(UUID uuid) {
        Integer taskId = pendingPasswordTimeoutTasks.remove(uuid);
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        pendingPassword.remove(uuid);
    }

    public void stopPasswordTimeoutTasks() {
        for (Integer taskId : pendingPasswordTimeoutTasks.values()) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        pendingPasswordTimeoutTasks.clear();
        pendingPassword.clear();
    }

    public void sendJoinBannedMessage(Player player) {
        long seconds = getTempBanRemainingSeconds(player.getUniqueId());
        long min = seconds / 60;
        long sec = seconds % 60;
        // The seconds are zero-padded, so 125 seconds remaining becomes 2:05.
        String time = min + ":" + String.format("%02d", sec);
    player.kickPlayer(colorize(getMessage("banned-join").replace("%time%", time)));
    }

    /**
     * Looks up messages.<language>.<key>, then the English entry, then a red placeholder naming
     * the key, so the result is never null.
     */
    public String getMessage(String key) {
        String locale = getConfig().getString("language", "en");
        if (locale == null || locale.isEmpty()) locale = "en";
        String path = "messages." + locale + "." + key;
        String value = getConfig().getString(path);
        if (value == null) {
            // fallback to en
            value = getConfig().getString("messages.en." + key);
        }
        if (value == null) {
            value = "&cMessage not found: " + key;
        }
        return value;
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    public String colorize(String message) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
    }

    public void sendColoredMessage(Player player, String message) {
        // The prefix is joined before colorizing so that & codes in both parts are translated.
        player.sendMessage(colorize(getPrefix() + message));
    }

    public void applyEffects(Player player) {
        // Only the blindness amplifier and the shared duration come from the config; mining
        // fatigue and slowness are fixed at amplifier 255, and each effect is added without
        // ambient particles but with an icon.
        int blindnessLevel = getConfig().getInt("settings.blindness-level", 255);
        int effectDuration = getConfig().getInt("settings.blindness-duration", -1);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, effectDuration, blindnessLevel, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, effectDuration, 255, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, effectDuration, 255, false, false, true));
        // removeEffects does not restore the game mode, so unlocked players stay in adventure
        // mode.
        player.setGameMode(org.bukkit.GameMode.ADVENTURE);
        if (isFullLockMode()) {
            sendColoredMessage(player, getMessage("full-locked-message"));
        } else {
            sendColoredMessage(player, getMessage("locked-message"));
        }
    }

    public void removeEffects(Player player) {
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        if (getConfig().getBoolean("settings.unlock-effects", true)) {
            player.getWorld().spawnParticle(org.bukkit.Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1, 0), 100, 0.5, 1, 0.5);
            player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        }
        // The unlocked message is sent whatever the effects setting, so ending maintenance sends
        // it to every player whose effects were lifted.
        sendColoredMessage(player, getMessage("unlocked-message"));
    }

    /**
     * Hiding is mutual and only involves unlocked players, so locked players still see each other;
     * with hide-players off nothing changes.
     */
    public void hidePlayerFromAll(Player player) {
    if (!getConfig().getBoolean("settings.hide-players", true)) return;
    for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.getUniqueId().equals(player.getUniqueId())) {
                if (isPlayerUnlocked(other.getUniqueId())) {
                    // Only hide from and to unlocked players
                    other.hidePlayer(this, player);
                    player.hidePlayer(this, other);
                }
            }
        }
}

    /**
     * Unlike hidePlayerFromAll, this ignores the hide-players setting and reveals every pair both
     * ways.
     */
    public void showPlayerToAll(Player player) {
    for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.getUniqueId().equals(player.getUniqueId())) {
                other.showPlayer(this, player);
                player.showPlayer(this, other);
            }
        }
}

    /**
     * With maintenance off, every player is shown to everyone. With it on, unlocked players are
     * shown to each other and locked ones are hidden from unlocked players; each unlocked pair is
     * simply shown twice.
     */
    public void updatePlayerVisibility() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isMaintenanceMode()) {
                showPlayerToAll(player);
            } else {
                if (isPlayerUnlocked(player.getUniqueId())) {
                    // Unlocked player should see all unlocked players
                    for (Player other : Bukkit.getOnlinePlayers()) {
                        if (!other.getUniqueId().equals(player.getUniqueId()) && isPlayerUnlocked(other.getUniqueId())) {
                            player.showPlayer(this, other);
                            other.showPlayer(this, player);
                        }
                    }
                } else {
                    // Locked player is hidden from unlocked players
                    hidePlayerFromAll(player);
                }
            }
        }
    }
}
