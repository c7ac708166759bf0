// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    public AsyncPlayerChatEvent(Player player) {
        super(player);
    }
}
