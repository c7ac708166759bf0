// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit;

import org.bukkit.entity.Player;

public class World {
    /** Every online player in this world sees the particles. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                Bukkit.getServer().print(player.getName() + " sees " + count + " " + particle + " at " + location);
            }
        }
    }
}
