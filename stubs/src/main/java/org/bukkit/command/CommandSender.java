// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
