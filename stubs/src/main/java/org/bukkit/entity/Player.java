// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player; everything the player sees or undergoes is printed as a line that names them. */
public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions;
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;

    public Player(String name, UUID uniqueId, Set<String> permissions, Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.permissions = permissions;
        this.location = location;
    }

    private void print(String what) {
        Bukkit.getServer().print(name + " " + what);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    /**
     * Only this set counts; Bukkit also applies operator status and permission defaults.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        print("reads: " + message);
    }

    /** Shows the message, takes the player offline and fires PlayerQuitEvent. */
    public void kickPlayer(String message) {
        if (isOnline()) {
            print("is kicked: " + message);
            Bukkit.getServer().quit(this);
        }
    }

    /**
     * Effects here never wear off, unlike on the server.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        print("gets " + effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) {
            print("loses " + type);
        }
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
        print("is in " + mode + " mode");
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Fires no PlayerTeleportEvent, unlike Bukkit.
     */
    public void teleport(Location to) {
        location = to.clone();
        print("is at " + to);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        print("hears " + sound);
    }

    /**
     * The plug-in is ignored; Bukkit tracks hiding per plug-in, so one plug-in's show leaves
     * another's hide in place.
     */
    public void hidePlayer(Plugin plugin, Player other) {
        if (hiddenPlayers.add(other.getUniqueId())) {
            print("can no longer see " + other.getName());
        }
    }

    public void showPlayer(Plugin plugin, Player other) {
        if (hiddenPlayers.remove(other.getUniqueId())) {
            print("can see " + other.getName() + " again");
        }
    }

    public boolean canSee(Player other) {
        return !hiddenPlayers.contains(other.getUniqueId());
    }
}
